package me.bralenex.captcha;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

/**
 * The settings in config.properties of the plug-in's data folder. A missing or unreadable value
 * gives the caller's fallback, and a number outside [min, max] is clamped into it.
 */
public final class CaptchaConfig {
    private static final String FILE_NAME = "config.properties";

    private final Properties values = new Properties();

    /**
     * Writes the bundled default into the data folder first when the file is not there yet.
     */
    public CaptchaConfig(Path dataDirectory) throws IOException {
        Path file = dataDirectory.resolve(FILE_NAME);
        if (Files.notExists(file)) {
            Files.createDirectories(dataDirectory);
            // Files.copy without options never overwrites, so a settings file already present is
            // always left as edited.
            try (InputStream defaults = CaptchaConfig.class.getResourceAsStream("/" + FILE_NAME)) {
                Files.copy(defaults, file);
            }
        }
        // Read as UTF-8; Properties.load on a raw stream would assume ISO-8859-1.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            this.values.load(reader);
        }
    }

    public boolean boolValue(String path, boolean fallback) {
        // A missing key reads as empty and gives the fallback. Only "true" or "false" in any case
        // count, so "yes" is not silently false.
        String value = this.values.getProperty(path, "").trim().toLowerCase(Locale.ROOT);
        if (value.equals("true") || value.equals("false")) {
            return Boolean.parseBoolean(value);
        }
        return fallback;
    }

    public int intValue(String path, int fallback, int min, int max) {
        try {
            // Only parsed numbers are clamped; a missing or non-numeric value returns the fallback
            // as is. For example, 0 with min 1 gives 1.
            return Math.max(min, Math.min(max, Integer.parseInt(this.values.getProperty(path, "").trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public double doubleValue(String path, double fallback, double min, double max) {
        try {
            return Math.max(min, Math.min(max, Double.parseDouble(this.values.getProperty(path, "").trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
