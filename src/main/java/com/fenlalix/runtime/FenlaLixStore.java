package com.fenlalix.runtime;

import com.fenlalix.core.InventoryStack;
import com.fenlalix.core.ItemKey;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Death history on disk: one UTF-8, tab-separated file per player and world, at
 * directory/sha256(player)/sha256(world).tsv. Each record is a "record" row (time, dismissed), an
 * optional "location" row and one "stack" row per lost stack (slot, item id, data, count,
 * recovered). Text fields escape backslashes, tabs and line breaks.
 */
public final class FenlaLixStore {
    private final File directory;

    public FenlaLixStore(File directory) {
        this.directory = directory;
    }

    /**
     * Newest first, as saved. A missing or unreadable file gives an empty list; a row that does not
     * parse is skipped.
     */
    public List<DeathRecord> loadHistory(String playerId, String worldId) {
        List<String> lines;
        try {
            lines = Files.readAllLines(this.file(playerId, worldId), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException exception) {
            return Collections.emptyList();
        }
        List<DeathRecord> history = new ArrayList<DeathRecord>();
        Pending pending = null;
        for (String line : lines) {
            String[] fields = line.split("\t", -1);
            try {
                if (fields[0].equals("record")) {
                    addTo(history, pending);
                    // Should this row not parse, pending stays null and the rows that follow it are
                    // skipped rather than added to the record before.
                    pending = null;
                    pending = new Pending(Long.parseLong(fields[1]), fields[2].equals("1"));
                } else if (pending != null && fields[0].equals("location")) {
                    pending.location = new DeathLocation(unescape(fields[1]), Integer.parseInt(fields[2]),
                            Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
                } else if (pending != null && fields[0].equals("stack")) {
                    InventoryStack stack = new InventoryStack(Integer.parseInt(fields[1]),
                            new ItemKey(unescape(fields[2]), unescape(fields[3])), Integer.parseInt(fields[4]));
                    int recovered = fields.length > 5 ? Integer.parseInt(fields[5]) : 0;
                    pending.stacks.add(stack);
                    pending.recovered.add(recovered);
                }
            } catch (RuntimeException malformed) {
                // The row is skipped and the rest of its record kept.
            }
        }
        addTo(history, pending);
        return history;
    }

    /**
     * Writes a temporary file beside the target and moves it into place atomically.
     */
    public void saveHistory(String playerId, String worldId, List<DeathRecord> history) throws IOException {
        StringBuilder text = new StringBuilder();
        for (DeathRecord record : history) {
            text.append("record\t").append(record.createdAtMillis()).append('\t').append(record.dismissed() ? 1 : 0).append('\n');
            DeathLocation location = record.location();
            if (location != null) {
                text.append("location\t").append(escape(location.dimension())).append('\t').append(location.x()).append('\t')
                        .append(location.y()).append('\t').append(location.z()).append('\n');
            }
            List<InventoryStack> stacks = record.checklist().deathSnapshot();
            List<Integer> recovered = record.recoveredCounts();
            for (int i = 0; i < stacks.size(); i++) {
                InventoryStack stack = stacks.get(i);
                text.append("stack\t").append(stack.slot()).append('\t').append(escape(stack.key().itemId())).append('\t')
                        .append(escape(stack.key().data())).append('\t').append(stack.count()).append('\t')
                        .append(recovered.get(i)).append('\n');
            }
        }
        Path target = this.file(playerId, worldId);
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), "history", ".tmp");
        try {
            Files.write(temporary, text.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    public void clear(String playerId, String worldId) {
        try {
            Files.deleteIfExists(this.file(playerId, worldId));
        } catch (IOException ignored) {
            // Nothing to clear when the file cannot be reached.
        }
    }

    private Path file(String playerId, String worldId) {
        return new File(new File(this.directory, sha256(playerId)), sha256(worldId) + ".tsv").toPath();
    }

    private static void addTo(List<DeathRecord> history, Pending pending) {
        if (pending != null) {
            history.add(new DeathRecord(pending.createdAtMillis, pending.location, pending.stacks, pending.recovered,
                    pending.dismissed));
        }
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                result.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * A record being read, built once its rows end.
     */
    private static final class Pending {
        private final long createdAtMillis;
        private final boolean dismissed;
        private DeathLocation location;
        private final List<InventoryStack> stacks = new ArrayList<InventoryStack>();
        private final List<Integer> recovered = new ArrayList<Integer>();

        private Pending(long createdAtMillis, boolean dismissed) {
            this.createdAtMillis = createdAtMillis;
            this.dismissed = dismissed;
        }
    }
}
