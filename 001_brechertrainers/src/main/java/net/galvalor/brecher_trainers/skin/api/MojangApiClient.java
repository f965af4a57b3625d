package net.galvalor.brecher_trainers.skin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.galvalor.brecher_trainers.Constants;

/**
 * Client for Mojang's official session server APIs.
 * Handles username→UUID and UUID→profile lookups.
 * All methods are async to prevent server thread blocking.
 */
public class MojangApiClient {

    /**
     * The username is appended to this path as is. A 200 reply is a JSON object whose "id" field
     * is read as the dash-free UUID.
     */
    private static final String USERNAME_TO_UUID_URL =
            "https://api.mojang.com/users/profiles/minecraft/";
    /**
     * The profile path takes the dash-free UUID. Its reply holds the "properties" array that
     * carries the Base64 textures value.
     */
    private static final String UUID_TO_PROFILE_URL =
            "https://sessionserver.mojang.com/session/minecraft/profile/";
    private static final String USER_AGENT = "BrecherTrainers/0.1.0 (NeoForge 1.21.1)";
    /**
     * This is used twice: as the client's connect timeout and as each request's own response
     * timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final HttpClient httpClient;

    public MojangApiClient() {
        // One client serves every lookup made through this instance.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .build();
    }

    /**
     * Resolve a Minecraft username to a UUID.
     * @param username The Minecraft username to look up
     * @return Future containing the UUID string (without dashes) or empty if not found
     */
    public CompletableFuture<Optional<String>> usernameToUUID(String username) {
        String url = USERNAME_TO_UUID_URL + username;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .timeout(TIMEOUT)
                .GET()
                .build();

        // Because handle() turns every outcome into a value, network errors and bad replies
        // complete the future with Optional.empty() instead of completing it exceptionally.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        Constants.LOG.error("Network error looking up username {}: {}", username, error.getMessage());
                        return Optional.empty();
                    }

                    // Only a 200 reply yields a value. The 404, 429 and other branches differ only
                    // in how they are logged, and all of them return empty.
                    if (response.statusCode() == 200) {
                        try {
                            // A body that is not an object or has no "id" field throws here. The
                            // catch turns that into empty.
                            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                            String uuid = json.get("id").getAsString();
                            Constants.LOG.debug("Resolved username '{}' to UUID '{}'", username, uuid);
                            return Optional.of(uuid);
                        } catch (Exception e) {
                            Constants.LOG.warn("Failed to parse UUID response for {}: {}", username, e.getMessage());
                            return Optional.empty();
                        }
                    } else if (response.statusCode() == 404) {
                        Constants.LOG.debug("Username '{}' not found", username);
                        return Optional.empty();
                    } else if (response.statusCode() == 429) {
                        Constants.LOG.warn("Rate limited by Mojang API for username lookup");
                        return Optional.empty();
                    } else {
                        Constants.LOG.warn("Unexpected response {} for username {}", response.statusCode(), username);
                        return Optional.empty();
                    }
                });
    }

    /**
     * Fetch full profile data including textures from Mojang.
     * @param uuid The player's UUID (with or without dashes)
     * @return Future containing SkinData or empty if not found
     */
    public CompletableFuture<Optional<SkinData>> getProfile(String uuid) {
        // Remove dashes if present
        String normalizedUuid = uuid.replace("-", "");
        String url = UUID_TO_PROFILE_URL + normalizedUuid;

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .timeout(TIMEOUT)
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .handle((response, error) -> {
                    if (error != null) {
                        Constants.LOG.error("Network error looking up UUID {}: {}", uuid, error.getMessage());
                        return Optional.empty();
                    }

                    if (response.statusCode() == 200) {
                        try {
                            // The SkinData keeps the normalized dash-free UUID, not the caller's
                            // input. A profile without a textures property throws inside the
                            // parser and ends up as empty here.
                            return Optional.of(parseProfileResponse(response.body(), normalizedUuid));
                        } catch (Exception e) {
                            Constants.LOG.warn("Failed to parse profile for UUID {}: {}", uuid, e.getMessage());
                            return Optional.empty();
                        }
                    } else if (response.statusCode() == 404) {
                        Constants.LOG.debug("UUID '{}' not found", uuid);
                        return Optional.empty();
                    } else if (response.statusCode() == 429) {
                        Constants.LOG.warn("Rate limited by Mojang API for profile lookup");
                        return Optional.empty();
                    } else {
                        Constants.LOG.warn("Unexpected response {} for UUID {}", response.statusCode(), uuid);
                        return Optional.empty();
                    }
                });
    }

    /**
     * Combined lookup: resolve username to skin data in one call.
     * @param username The Minecraft username
     * @return Future containing SkinData or empty if not found
     */
    public CompletableFuture<Optional<SkinData>> getSkinByUsername(String username) {
        // The profile request is sent only after the username lookup completes with a UUID. An
        // empty first result completes at once with no second request.
        return usernameToUUID(username).thenCompose(uuidOpt -> {
            if (uuidOpt.isPresent()) {
                return getProfile(uuidOpt.get());
            }
            return CompletableFuture.completedFuture(Optional.empty());
        });
    }

    /**
     * Parse the Mojang profile response to extract skin and cape URLs.
     */
    private SkinData parseProfileResponse(String responseBody, String uuid) {
        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
        // A missing "name" or "properties" field throws. getProfile reports that as a parse
        // failure.
        String username = json.get("name").getAsString();

        // Get and decode the textures property
        JsonArray properties = json.getAsJsonArray("properties");
        String texturesBase64 = null;

        // The first "textures" entry wins, and any later ones are ignored.
        for (JsonElement prop : properties) {
            JsonObject propObj = prop.getAsJsonObject();
            if ("textures".equals(propObj.get("name").getAsString())) {
                texturesBase64 = propObj.get("value").getAsString();
                break;
            }
        }

        if (texturesBase64 == null) {
            throw new IllegalStateException("No textures property found in profile");
        }

        // Decode Base64 to get textures JSON
        String texturesJson = new String(Base64.getDecoder().decode(texturesBase64));
        JsonObject textures = JsonParser.parseString(texturesJson).getAsJsonObject();
        // If the decoded object has no SKIN entry, skinUrl stays null. If it has no CAPE entry,
        // capeUrl stays null.
        JsonObject texturesObj = textures.getAsJsonObject("textures");

        String skinUrl = null;
        String capeUrl = null;
        // slim stays false when metadata or model is absent. Any model value other than "slim"
        // also counts as wide arms.
        boolean slim = false;

        // Extract skin URL and model type
        if (texturesObj.has("SKIN")) {
            JsonObject skinObj = texturesObj.getAsJsonObject("SKIN");
            skinUrl = skinObj.get("url").getAsString();

            if (skinObj.has("metadata")) {
                JsonObject metadata = skinObj.getAsJsonObject("metadata");
                if (metadata.has("model")) {
                    slim = "slim".equals(metadata.get("model").getAsString());
                }
            }
        }

        // Extract cape URL (optional)
        if (texturesObj.has("CAPE")) {
            capeUrl = texturesObj.getAsJsonObject("CAPE").get("url").getAsString();
        }

        Constants.LOG.debug("Parsed profile for {}: skinUrl={}, slim={}", username, skinUrl, slim);
        return new SkinData(uuid, username, skinUrl, capeUrl, slim);
    }

    /**
     * Test the connection to Mojang APIs.
     * @return Future containing true if API is reachable
     */
    public CompletableFuture<Boolean> checkConnection() {
        // Look up a known existing profile as a test
        return getProfile("069a79f444e94726a5befca90e38aaf5")
                .thenApply(Optional::isPresent)
                .exceptionally(e -> false);
    }
}
