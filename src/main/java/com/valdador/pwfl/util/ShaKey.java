package com.valdador.pwfl.util;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * The key of a link to a process: whoever holds it may see the process. It is keyed with a secret
 * kept in the home folder, so nobody can make one.
 */
@Component
public class ShaKey {

    private String secret;

    @SneakyThrows(IOException.class)
    public synchronized String get(String id) {
        if (secret == null) {
            File file = new File(System.getProperty("plusworkflow.home"), "shakey.secret");
            if (!file.exists()) {
                FileUtils.writeStringToFile(file, UUID.randomUUID().toString(), StandardCharsets.UTF_8);
            }
            secret = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        return Hashing.hmacSha256(secret.getBytes(StandardCharsets.UTF_8)).hashString(id, StandardCharsets.UTF_8).toString();
    }
}
