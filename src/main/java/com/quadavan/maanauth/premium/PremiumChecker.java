/*
 * Decides asynchronously whether a username is premium by sending a GET to a configured lookup
 * URL, and caches each answer under the lowercased name for a configured number of minutes.
 * Callers always get a CompletableFuture. It completes at once when detection is disabled or a
 * fresh cache entry exists; otherwise the HTTP response fills the cache. A failed request reuses
 * any stale entry instead.
 */
package com.quadavan.maanauth.premium;

import com.quadavan.maanauth.config.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class PremiumChecker {

    private final ConfigManager configManager;
    private final HttpClient httpClient;
    /**
     * A concurrent map is used because cache writes happen in the HTTP client's callback threads
     * while lookups can run on other threads.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public PremiumChecker(ConfigManager configManager) {
        this.configManager = configManager;
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    }

    public CompletableFuture<Boolean> isPremium(String username) {
        if (!configManager.isPremiumEnabled() || !configManager.isPremiumAutoDetect()) {
            return CompletableFuture.completedFuture(false);
        }

        // Lowercasing lets "Steve" and "steve" share one entry, while the request below still
        // sends the name as given.
        String key = username.toLowerCase();
        CacheEntry cached = cache.get(key);
        // For example, 10 minutes gives 600000 ms; a setting of 0 makes every entry stale, so each
        // call goes to the network.
        long maxAgeMs = configManager.getPremiumCacheMinutes() * 60_000L;

        if (cached != null && (System.currentTimeMillis() - cached.timestamp) < maxAgeMs) {
            return CompletableFuture.completedFuture(cached.premium);
        }

        String requestUrl = configManager.getPremiumLookupUrl() + username;
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(requestUrl))
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenApply(response -> {
                // Premium only on status 200 with a body containing an "id" key; a 204 or 404 is
                // cached as false.
                boolean premium = response.statusCode() == 200 
                    && response.body() != null 
                    && response.body().contains("\"id\"");
                
                cache.put(key, new CacheEntry(premium));
                return premium;
            })
            .exceptionally(ex -> {
                // On timeout or network error the stale cached answer is returned, or false when
                // there is none, and nothing is cached.
                return cached != null && cached.premium;
            });
    }

    private static class CacheEntry {
        final boolean premium;
        final long timestamp;

        CacheEntry(boolean premium) {
            this.premium = premium;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
