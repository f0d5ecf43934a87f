/*
 * Fetches a stream server's status page in the background and parses its comma-separated fields
 * into a TrackMetadata. It returns null whenever the page can't be read or doesn't parse.
 */
package com.mivorio.dev459376.app973202;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page, /7.html beside the stream, whose body is "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        try {
            URL page = new URL(new URL(uris[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            String body;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                body = out.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
            // Strips every tag, across line breaks too, leaving only the text between them.
            String text = body.replaceAll("(?s)<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the title: "3,1,10,100,5,128,Artist, Song" splits
            // into seven fields, with the title "Artist, Song".
            String[] fields = text.split(",", 7);
            if (fields.length < 7) return null;
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }
}
