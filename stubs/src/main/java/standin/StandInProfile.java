// Stand-in server's own player profile: like a real server, it hands out the Bukkit profile types
// through implementation classes of its own.
package standin;

import java.net.URL;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class StandInProfile implements PlayerProfile {
    private PlayerTextures textures = new Textures();

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }

    public static class Textures implements PlayerTextures {
        private URL skin;

        @Override
        public URL getSkin() {
            return skin;
        }

        @Override
        public void setSkin(URL skin) {
            this.skin = skin;
        }
    }
}
