/*
 * Holds export bytes in a private jalvanor-save subdirectory, each file named by a random UUID
 * token plus .bin. stage() copies a stream in and returns the token, copyTo() streams it back out,
 * discard() deletes it, and cleanExpired() removes old unprotected files and reports the bytes
 * left. Every path goes through file(), and both copy directions share one byte limit.
 */
package com.jalvanor.learning;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

final class StudyFileStaging {
    private final File directory;
    private final long maximumBytes;

    /**
     * Canonical forms make the check fail if jalvanor-save resolves outside filesDirectory, such
     * as through a symlink; a missing directory is created with one mkdir.
     */
    StudyFileStaging(File filesDirectory, long maximumBytes) throws IOException {
        File canonicalParent = filesDirectory.getCanonicalFile();
        directory = new File(canonicalParent, "jalvanor-save").getCanonicalFile();
        if (!canonicalParent.equals(directory.getParentFile())
                || (!directory.isDirectory() && !directory.mkdir())) {
            throw new IOException("Cannot create private export directory");
        }
        this.maximumBytes = maximumBytes;
    }

    private File file(String token) throws IOException {
        // Matches UUID.toString() output, which is lowercase, so uppercase tokens are rejected.
        if (token == null || !token.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IOException("Invalid staged file identifier");
        }
        File candidate = new File(directory, token + ".bin").getCanonicalFile();
        // Rejects a token file that is a link resolving elsewhere.
        if (!directory.equals(candidate.getParentFile())) throw new IOException("Invalid staged file path");
        return candidate;
    }

    String stage(InputStream source) throws IOException {
        String token = UUID.randomUUID().toString();
        File destination = file(token);
        boolean succeeded = false;
        try {
            try (OutputStream output = new FileOutputStream(destination)) {
                copy(source, output);
            }
            succeeded = true;
            return token;
        } finally {
            // Any failure, including the size limit, removes the partial file.
            if (!succeeded) destination.delete();
        }
    }

    void copyTo(String token, OutputStream output) throws IOException {
        File source = file(token);
        // Checked up front so an empty or oversized file fails before anything reaches output.
        if (!source.isFile() || source.length() <= 0 || source.length() > maximumBytes) {
            throw new IOException("Staged file unavailable");
        }
        try (InputStream input = new FileInputStream(source)) {
            copy(input, output);
        }
    }

    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16384];
        long total = 0;
        int size;
        while ((size = input.read(buffer)) != -1) {
            total += size;
            // Checked before writing: with a 1000-byte limit, reads of 600 and 600 total 1200 and
            // throw, leaving only 600 bytes written.
            if (total > maximumBytes) throw new IOException("File exceeds export size limit");
            output.write(buffer, 0, size);
        }
        if (total == 0) throw new IOException("Empty export file");
        output.flush();
    }

    void discard(String token) throws IOException {
        File staged = file(token);
        // An already-missing file counts as discarded.
        if (staged.exists() && !staged.delete()) throw new IOException("Cannot clean export staging");
    }

    long cleanExpired(long oldestAllowedTime, String protectedToken) throws IOException {
        long remaining = 0;
        File[] files = directory.listFiles();
        // listFiles() returns null when the directory cannot be listed; nothing is counted then.
        if (files == null) return 0;
        for (File candidate : files) {
            if (!candidate.getName().matches("[a-f0-9-]{36}\\.bin")) continue;
            String token = candidate.getName().substring(0, 36);
            File staged = file(token);
            // Files that are kept, still fresh, or cannot be deleted count toward the used space
            if (staged.isFile() && (token.equals(protectedToken)
                    || staged.lastModified() >= oldestAllowedTime || !staged.delete())) {
                remaining += staged.length();
            }
        }
        return remaining;
    }
}
