/*
 * Puts a custom skin texture or an owner onto skull item meta, using reflection so one build works
 * across different server APIs. For textures, a profile is built once per trimmed URL and cached.
 * Building tries the Bukkit PlayerProfile API, then Paper's profile property, then the authlib
 * GameProfile. The profile is then set through a setter found on the meta's class chain, or
 * failing that a "profile" field. Owners go through setOwningPlayer, with setOwner as the
 * fallback. Failures are swallowed or logged at FINE, which leaves the skull without the texture
 * or owner.
 */
package tc.isd.services;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

public final class TagProfileCache {
    private static final Logger LOGGER = Logger.getLogger(TagProfileCache.class.getName());

    /**
     * Maps trimmed texture URLs to profile objects whose type depends on the server. It holds at
     * most 256 entries, each dropped six hours after its last access.
     */
    private static final Cache<String, Object> TEXTURE_PROFILE_CACHE =
            Caffeine.newBuilder()
                    .maximumSize(256)
                    .expireAfterAccess(6, TimeUnit.HOURS)
                    .build();

    private TagProfileCache() {
    }

    public static void applyTexture(SkullMeta meta, String textureUrl) {
        if (meta == null || textureUrl == null || textureUrl.trim().isEmpty()) {
            return;
        }

        String cleanUrl = textureUrl.trim();
        // Caffeine computes the value on a miss but stores nothing when the result is null, so a
        // URL this server cannot handle is rebuilt on each call.
        Object profile = TEXTURE_PROFILE_CACHE.get(cleanUrl, TagProfileCache::createTextureProfile);
        if (profile == null) {
            return;
        }

        // The field is written only if no setter accepted the profile.
        if (!applyProfileWithMethod(meta, profile)) {
            applyProfileWithField(meta, profile);
        }
    }

    /**
     * Tries setOwningPlayer first, and the name-based setOwner only if finding or calling it
     * failed.
     */
    public static void applyOwner(SkullMeta meta, String owner) {
        if (meta == null || owner == null || owner.trim().isEmpty()) {
            return;
        }

        String cleanOwner = owner.trim();
        if (applyOwningPlayer(meta, cleanOwner)) {
            return;
        }

        try {
            meta.setOwner(cleanOwner);
        } catch (Throwable throwable) {
            LOGGER.log(Level.FINE, "Could not apply skull owner for " + owner, throwable);
        }
    }

    /**
     * Returns true for every argument.
     */
    public static boolean isPlayerSkinReady(String ignoredIdentifier) {
        return true;
    }

    /**
     * Each builder returns null when its API is absent or fails, which lets the next one try.
     */
    private static Object createTextureProfile(String textureUrl) {
        Object profile = createBukkitTextureProfile(textureUrl);
        if (profile != null) {
            return profile;
        }

        profile = createPaperTextureProfile(textureUrl);
        if (profile != null) {
            return profile;
        }

        return createGameProfileTexture(textureUrl);
    }

    private static Object createBukkitTextureProfile(String textureUrl) {
        try {
            Class.forName("org.bukkit.profile.PlayerProfile");
            // A name-based UUID derived from the URL gives the same texture the same profile id
            // every time.
            UUID profileId = UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8));
            Object profile = createProfile(profileId, null);
            if (profile == null) {
                return null;
            }

            // Sets the skin URL on the profile's textures and writes them back. A malformed URL
            // returns null, so the next builder is tried.
            Object textures = profile.getClass().getMethod("getTextures").invoke(profile);
            textures.getClass().getMethod("setSkin", URL.class).invoke(textures, new URL(textureUrl));
            Method setTextures = profile.getClass().getMethod("setTextures", Class.forName("org.bukkit.profile.PlayerTextures"));
            setTextures.invoke(profile, textures);
            return profile;
        } catch (ReflectiveOperationException | MalformedURLException ignored) {
            return null;
        }
    }

    private static Object createPaperTextureProfile(String textureUrl) {
        try {
            // Throws ClassNotFoundException at once on servers without Paper's profile classes,
            // which returns null.
            Class<?> profilePropertyClass = Class.forName("com.destroystokyo.paper.profile.ProfileProperty");
            UUID profileId = UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8));
            Object profile = createProfile(profileId, null);
            if (profile == null) {
                return null;
            }

            // The texture is stored as an unsigned "textures" property holding the Base64 JSON
            // from encodeTexture.
            Object property = profilePropertyClass
                    .getConstructor(String.class, String.class)
                    .newInstance("textures", encodeTexture(textureUrl));
            if (!invokeProfilePropertySetter(profile, property)) {
                return null;
            }
            return profile;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object createGameProfileTexture(String textureUrl) {
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");
            UUID profileId = UUID.nameUUIDFromBytes(textureUrl.getBytes(StandardCharsets.UTF_8));
            Object profile = gameProfileClass.getConstructor(UUID.class, String.class).newInstance(profileId, null);
            Object properties = gameProfileClass.getMethod("getProperties").invoke(profile);
            Object property = propertyClass
                    .getConstructor(String.class, String.class)
                    .newInstance("textures", encodeTexture(textureUrl));
            // Uses put on the profile's property map, keyed "textures".
            properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);
            return profile;
        } catch (ReflectiveOperationException ex) {
            LOGGER.log(Level.FINE, "Skull texture is not compatible with this server: " + textureUrl, ex);
            return null;
        }
    }

    private static boolean applyProfileWithMethod(SkullMeta meta, Object profile) {
        // Walks from the concrete meta class up to Object and checks declared methods, including
        // non-public ones.
        for (Class<?> type = meta.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!isProfileSetter(method, profile)) {
                    continue;
                }

                try {
                    method.setAccessible(true);
                    // If this setter fails it is skipped, and the search continues with the
                    // remaining candidates.
                    method.invoke(meta, profile);
                    return true;
                } catch (ReflectiveOperationException ignored) {
                    // Keep trying the remaining setters.
                }
            }
        }
        return false;
    }

    private static void applyProfileWithField(SkullMeta meta, Object profile) {
        for (Class<?> type = meta.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field profileField = type.getDeclaredField("profile");
                profileField.setAccessible(true);
                // A field whose type cannot hold this profile is skipped, and the search keeps
                // climbing the superclasses.
                if (!profileField.getType().isAssignableFrom(profile.getClass())) {
                    continue;
                }

                profileField.set(meta, profile);
                return;
            } catch (ReflectiveOperationException ignored) {
                // No usable field on this class; try the superclass.
            }
        }
    }

    private static boolean applyOwningPlayer(SkullMeta meta, String owner) {
        try {
            // Catching Throwable means any error, such as a method missing on an older server,
            // returns false so the caller can fall back.
            OfflinePlayer player = Bukkit.getOfflinePlayer(owner);
            Method method = meta.getClass().getMethod("setOwningPlayer", OfflinePlayer.class);
            method.invoke(meta, player);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isProfileSetter(Method method, Object profile) {
        if (method.getParameterTypes().length != 1) {
            return false;
        }

        String name = method.getName();
        // Only these three names are accepted, and the single parameter must accept the profile's
        // runtime class.
        if (!"setProfile".equals(name) && !"setPlayerProfile".equals(name) && !"setOwnerProfile".equals(name)) {
            return false;
        }

        return method.getParameterTypes()[0].isAssignableFrom(profile.getClass());
    }

    private static Object createProfile(UUID profileId, String profileName) {
        // createPlayerProfile is tried before createProfile.
        String[] methodNames = new String[]{"createPlayerProfile", "createProfile"};
        for (String methodName : methodNames) {
            Object profile = invokeCreateProfile(methodName, profileId, profileName);
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    private static Object invokeCreateProfile(String methodName, UUID profileId, String profileName) {
        // Scans public methods on Bukkit with the given name. Only the (UUID, String) and (UUID)
        // shapes are called, and other overloads are ignored.
        for (Method method : Bukkit.class.getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            try {
                if (parameterTypes.length == 2 && parameterTypes[0].equals(UUID.class) && parameterTypes[1].equals(String.class)) {
                    return method.invoke(null, profileId, profileName);
                }

                if (parameterTypes.length == 1 && parameterTypes[0].equals(UUID.class)) {
                    return method.invoke(null, profileId);
                }
            } catch (ReflectiveOperationException ignored) {
                // Try the next known API shape.
            }
        }
        return null;
    }

    /**
     * Prefers setProperty with one parameter that accepts the property. Otherwise it passes a
     * one-element set to a setProperties that takes a collection, and returns false when neither
     * method exists.
     */
    private static boolean invokeProfilePropertySetter(Object profile, Object property) throws ReflectiveOperationException {
        for (Method method : profile.getClass().getMethods()) {
            if ("setProperty".equals(method.getName())
                    && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0].isAssignableFrom(property.getClass())) {
                method.invoke(profile, property);
                return true;
            }
        }

        for (Method method : profile.getClass().getMethods()) {
            if ("setProperties".equals(method.getName())
                    && method.getParameterTypes().length == 1
                    && Collection.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.invoke(profile, Collections.singleton(property));
                return true;
            }
        }

        return false;
    }

    private static String encodeTexture(String textureUrl) {
        // The Base64 of the UTF-8 JSON {"textures":{"SKIN":{"url":...}}} is the value stored in
        // the "textures" property.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + textureUrl + "\"}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
