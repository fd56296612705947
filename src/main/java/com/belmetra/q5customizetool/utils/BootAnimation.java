/*
 * Loads every part of a bootanimation.zip into memory as raw image bytes and plays them in an
 * ImageView with a JavaFX Timeline that ticks at the file's fps. Each tick calls showNextFrame,
 * which advances a cursor made of part, loop, frame and pauseLeft. These fields persist across
 * stop() and play(), so playback resumes where it halted. The timeline stops itself once the last
 * part has finished.
 */
package com.belmetra.q5customizetool.utils;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

/**
 * An Android bootanimation.zip: desc.txt holds "width height fps", then one "p count pause
 * folder" line a part. A part plays its folder's frames in name order count times (0: until
 * stopped) and then holds its last frame for pause frames.
 */
public class BootAnimation {
    private static class Part {
        int count;
        int pause;
        List<byte[]> frames = new ArrayList<>();
    }

    private int fps;
    private final List<Part> parts = new ArrayList<>();
    private Timeline timeline;
    /**
     * Playback cursor: the part index, the loops of that part already completed, the next frame
     * index, and the pause ticks still to hold.
     */
    private int part, loop, frame, pauseLeft;

    public BootAnimation(File zip) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    zipFile.getInputStream(zipFile.getEntry("desc.txt")), StandardCharsets.UTF_8));
            // Only the third number on the first line, fps, is used; width and height are ignored.
            fps = Integer.parseInt(reader.readLine().trim().split("\\s+")[2]);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] ss = line.trim().split("\\s+");
                // Lines with fewer than four fields, or not starting with p or c, are skipped. c
                // parts play exactly like p parts.
                if (ss.length < 4 || !(ss[0].equals("p") || ss[0].equals("c"))) {
                    continue;
                }
                Part p = new Part();
                p.count = Integer.parseInt(ss[1]);
                p.pause = Integer.parseInt(ss[2]);
                List<String> names = new ArrayList<>();
                // All entries are rescanned for each part. Names sort as strings, so frame names
                // need zero-padding, e.g. 10.png sorts before 2.png.
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    String name = entry.getName();
                    if (name.startsWith(ss[3] + "/") && (name.endsWith(".png") || name.endsWith(".jpg"))) {
                        names.add(name);
                    }
                }
                Collections.sort(names);
                for (String name : names) {
                    p.frames.add(zipFile.getInputStream(zipFile.getEntry(name)).readAllBytes());
                }
                // Parts without frames are dropped, so showNextFrame never meets an empty part.
                if (!p.frames.isEmpty()) {
                    parts.add(p);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Image getCoverFrame() {
        // Throws if no part had any frames.
        return new Image(new ByteArrayInputStream(parts.get(0).frames.get(0)));
    }

    /**
     * Plays on from where stop() left it, or from the start once every part has played.
     */
    public void play(ImageView imageView) {
        stop();
        // A finished animation restarts from the beginning; a stopped one keeps its cursor.
        if (part >= parts.size()) {
            part = loop = frame = pauseLeft = 0;
        }
        // One tick per frame, e.g. 25 fps gives 40 ms.
        timeline = new Timeline(new KeyFrame(Duration.millis(1000.0 / fps), event -> {
            if (!showNextFrame(imageView)) {
                stop();
            }
        }));
        timeline.setCycleCount(Animation.INDEFINITE);
        timeline.play();
    }

    private boolean showNextFrame(ImageView imageView) {
        while (part < parts.size()) {
            Part p = parts.get(part);
            if (frame < p.frames.size()) {
                imageView.setImage(new Image(new ByteArrayInputStream(p.frames.get(frame++))));
                // The pause starts only after the last frame of each loop, e.g. 3 frames with
                // pause 2 shows frames 0, 1 and 2, then holds frame 2 for two more ticks.
                pauseLeft = (frame == p.frames.size()) ? p.pause : 0;
                return true;
            }
            if (pauseLeft > 0) {
                pauseLeft--;
                return true;
            }
            frame = 0;
            // With count 0, ++loop counts up from 1 and does not reach 0, so the part repeats
            // until stopped.
            if (++loop == p.count) {
                part++;
                loop = 0;
            }
        }
        // Returned once every part is done, which makes the tick handler stop the timeline.
        return false;
    }

    public void stop() {
        if (timeline != null) {
            timeline.stop();
        }
    }
}
