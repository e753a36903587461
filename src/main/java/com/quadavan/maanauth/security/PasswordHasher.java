/*
 * Hashes new passwords with the configured algorithm and checks stored hashes against a plain
 * password. Bcrypt is used when the setting is exactly "BCRYPT", and Argon2id otherwise.
 * Verification picks the algorithm from the hash's own prefix, not from the setting. Hashes made
 * under either setting therefore still verify after the setting changes.
 */
package com.quadavan.maanauth.security;

import com.quadavan.maanauth.config.ConfigManager;
import at.favre.lib.crypto.bcrypt.BCrypt;
import de.mkammerer.argon2.Argon2;
import de.mkammerer.argon2.Argon2Factory;

public class PasswordHasher {

    private final ConfigManager configManager;
    private final Argon2 argon2;

    public PasswordHasher(ConfigManager configManager) {
        this.configManager = configManager;
        this.argon2 = Argon2Factory.create(Argon2Factory.Argon2Types.ARGON2id);
    }

    public String hash(String plainPassword) {
        // The comparison is case-sensitive, so "bcrypt" falls through to Argon2id.
        if (configManager.getHashAlgorithm().equals("BCRYPT")) {
            return BCrypt.withDefaults().hashToString(configManager.getBcryptCost(), plainPassword.toCharArray());
        }
        return argon2.hash(
            configManager.getArgon2Iterations(),
            configManager.getArgon2MemoryKb(),
            configManager.getArgon2Parallelism(),
            plainPassword.toCharArray()
        );
    }

    public boolean verify(String plainPassword, String storedHash) {
        if (storedHash == null || storedHash.isEmpty()) return false;
        
        try {
            // Argon2's encoded form starts with "$argon2", and the "$2" prefix covers bcrypt's
            // $2a, $2b and $2y variants.
            if (storedHash.startsWith("$argon2")) {
                return argon2.verify(storedHash, plainPassword.toCharArray());
            } else if (storedHash.startsWith("$2")) {
                BCrypt.Result result = BCrypt.verifyer().verify(plainPassword.toCharArray(), storedHash);
                return result.verified;
            }
            // A hash in any other format never matches.
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
