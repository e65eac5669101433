/*
 * Hashes a file's contents with a named MessageDigest algorithm, returning the raw digest bytes or
 * null on failure.
 */
package com.mivonia.utils.tools.enums;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import unnamed.AsyncLogger;
import unnamed.LoggerConfig;

public enum Hash {
    /**
     * The argument is the name handed to MessageDigest.getInstance.
     */
    MD5("MD5"),
    SHA1("SHA1"),
    SHA256("SHA-256"),
    SHA512("SHA-512");

    private static final AsyncLogger logger = LoggerConfig.getLogger(Hash.class);

    private final String algorithm;

    Hash(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public byte[] digest(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(getAlgorithm());

            byte[] bytesBuffer = new byte[4096];

            int bytes;
            while ((bytes = inputStream.read(bytesBuffer)) > 0) {
                // Only the bytes read this pass, not the whole 4096 buffer, go into the digest.
                digest.update(bytesBuffer, 0, bytes);
            }

            return digest.digest();
        } catch (Exception e) {
            logger.error(e);
        }

        return null;
    }
}
