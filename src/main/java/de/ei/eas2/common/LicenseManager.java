package de.ei.eas2.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Reads the licence file (a properties file): ip= the licensed IP address, port= the licensed HTTP port.
 */
public class LicenseManager {
    private String myIPAddress;
    private int myPortNoHttp;

    /**
     * @throws IOException when the file cannot be read or names no IP address or no valid port
     */
    public void readLicense(String file) throws IOException {
        Path path = Paths.get(file);
        if (!Files.isRegularFile(path)) {
            throw new IOException("licence file " + path.toAbsolutePath() + " not found");
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            p.load(in);
        }
        String ip = p.getProperty("ip", "").trim();
        String port = p.getProperty("port", "").trim();
        if (ip.isEmpty()) {
            throw new IOException("licence file " + path.toAbsolutePath() + " names no ip");
        }
        if (port.isEmpty()) {
            throw new IOException("licence file " + path.toAbsolutePath() + " names no port");
        }
        try {
            myPortNoHttp = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new IOException("licence file " + path.toAbsolutePath() + " names no valid port: " + port);
        }
        myIPAddress = ip;
    }

    public String getMyIPAddress() {
        return myIPAddress;
    }

    public int getMyPortNoHttp() {
        return myPortNoHttp;
    }
}
