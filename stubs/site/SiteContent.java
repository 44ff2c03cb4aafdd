// Stand-in for the learning site: the courses, categories and lessons it holds, with real image, slide and PDF bytes.
package site;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteContent {
    static final class Course {
        final long id, priceKes, reviews;
        final String slug, title, instructor, category;
        final boolean available, offline;
        final Double rating;
        final byte[] thumbnail;
        final List<Lesson> lessons = new ArrayList<>();

        Course(long id, String slug, String title, String instructor, String category, long priceKes,
               boolean available, boolean offline, Double rating, long reviews) {
            this.id = id; this.slug = slug; this.title = title; this.instructor = instructor;
            this.category = category; this.priceKes = priceKes; this.available = available;
            this.offline = offline; this.rating = rating; this.reviews = reviews;
            thumbnail = png(480, 270, id);
        }

        String priceLabel() {
            return !available ? "" : priceKes == 0 ? "Free" : String.format(Locale.ROOT, "KES %,d", priceKes);
        }

        Lesson lesson(long lessonId) {
            for (Lesson lesson : lessons) if (lesson.id == lessonId) return lesson;
            return null;
        }
    }

    static final class Lesson {
        final long id, sectionId;
        final String sectionTitle, title, slug, html, reason;
        final boolean offline, completeOffline;
        final List<Asset> assets = new ArrayList<>();

        Lesson(long id, long sectionId, String sectionTitle, String kind, String title) {
            this.id = id; this.sectionId = sectionId; this.sectionTitle = sectionTitle; this.title = title;
            slug = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
            offline = !kind.equals("quiz");
            completeOffline = kind.equals("text") || kind.equals("slides") || kind.equals("pdf");
            reason = kind.equals("quiz") ? "Quizzes are marked online."
                    : kind.equals("assignment") ? "Submit your work online to complete this lesson." : "";
            String heading = "<h2>" + escape(title) + "</h2>";
            if (kind.equals("text")) {
                assets.add(new Asset("img-" + id, "image", "image/png", png(640, 360, id)));
                html = heading + "<p>Read the notes for " + escape(title) + " and study the figure.</p>"
                        + "<img src=\"assets/img-" + id + "\" alt=\"Figure for " + escape(title) + "\">";
            } else if (kind.equals("slides")) {
                JSONArray slides = new JSONArray();
                List<Asset> images = new ArrayList<>();
                for (int n = 1; n <= 2; n++) {
                    Asset image = new Asset("slide-" + id + "-" + n, "image", "image/png", png(640, 360, id * 10 + n));
                    images.add(image);
                    slides.put(object("title", title + ": part " + n, "text", "Key points of part " + n + ".",
                            "images", new JSONArray().put(object("assetId", image.id))));
                }
                assets.add(new Asset("slides-" + id, "slide-manifest", "application/json",
                        object("version", 1, "slides", slides).toString().getBytes(StandardCharsets.UTF_8)));
                assets.addAll(images);
                html = heading + "<p>Work through the slides for this lesson.</p>";
            } else if (kind.equals("quiz")) {
                html = heading + "<p>" + reason + "</p>";
            } else {
                assets.add(new Asset("pdf-" + id, "pdf", "application/pdf", pdf(title)));
                html = heading + "<p>Read the handout for this lesson.</p>";
            }
        }
    }

    static final class Asset {
        final String id, kind, mime;
        final byte[] bytes;

        Asset(String id, String kind, String mime, byte[] bytes) {
            this.id = id; this.kind = kind; this.mime = mime; this.bytes = bytes;
        }
    }

    /** slug, name, parent slug ("" for a top-level category). */
    static final String[][] CATEGORIES = {
            {"professional-exams", "Professional Exams", ""}, {"cpa", "CPA", "professional-exams"},
            {"cifa", "CIFA", "professional-exams"}, {"cs", "Certified Secretaries", "professional-exams"},
            {"business", "Business", ""}, {"accounting-finance", "Accounting and Finance", "business"},
            {"procurement-supply-chain", "Procurement and Supply Chain", "business"},
            {"hr-leadership", "HR and Leadership", "business"},
            {"ict-data", "ICT and Data", ""}, {"it-software", "IT and Software", ""}, {"design", "Design", ""}};

    static final List<Course> COURSES;

    static {
        System.setProperty("java.awt.headless", "true");
        COURSES = Arrays.asList(
                course(new Course(101, "introduction-to-accounting", "Introduction to Accounting", "Grace Wanjiru",
                        "accounting-finance", 0, true, true, 4.6, 38),
                        "11:Getting started:text:Welcome to accounting", "11:Getting started:slides:The accounting equation",
                        "12:Records:pdf:Reading a ledger", "12:Records:quiz:Records practice quiz"),
                course(new Course(102, "cpa-financial-accounting", "CPA Part I: Financial Accounting", "James Otieno",
                        "cpa", 2500, true, true, 4.8, 112),
                        "21:Foundations:text:Financial statements", "21:Foundations:assignment:Statement case study",
                        "22:Exam practice:quiz:Timed mock exam"),
                course(new Course(103, "data-analysis-with-spreadsheets", "Data Analysis with Spreadsheets", "Amina Hassan",
                        "ict-data", 1800, true, true, null, 0),
                        "31:Spreadsheets:text:Why spreadsheets", "31:Spreadsheets:slides:Pivot tables"),
                course(new Course(104, "procurement-essentials", "Procurement Essentials", "Peter Kamau",
                        "procurement-supply-chain", 0, true, false, 4.2, 9),
                        "41:Sourcing:text:Sourcing basics", "41:Sourcing:quiz:Sourcing check"),
                course(new Course(105, "cloud-computing-foundations", "Cloud Computing Foundations", "Lucy Njeri",
                        "it-software", 3200, false, true, null, 0),
                        "51:Cloud:text:Cloud service models"));
    }

    private SiteContent() { }

    static Course course(long id) {
        for (Course course : COURSES) if (course.id == id) return course;
        return null;
    }

    static String parent(String slug) {
        for (String[] row : CATEGORIES) if (row[0].equals(slug)) return row[2];
        return "";
    }

    /** Each lesson is "sectionId:section title:kind:title"; ids run 1001, 1002... for course 101. */
    private static Course course(Course course, String... lessons) {
        for (int n = 0; n < lessons.length; n++) {
            String[] part = lessons[n].split(":", 4);
            course.lessons.add(new Lesson((course.id - 100) * 1000 + n + 1, Long.parseLong(part[0]), part[1], part[2], part[3]));
        }
        return course;
    }

    static JSONObject object(Object... pairs) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
            return object;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A gradient with soft circles, its colours drawn from the seed. */
    static byte[] png(int width, int height, long seed) {
        Random random = new Random(seed);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color base = Color.getHSBColor(random.nextFloat(), 0.55f, 0.85f);
        g.setPaint(new GradientPaint(0, 0, base, width, height, base.darker().darker()));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(255, 255, 255, 80));
        for (int i = 0; i < 5; i++) {
            int size = height / 4 + random.nextInt(height / 2);
            g.fillOval(random.nextInt(width) - size / 2, random.nextInt(height) - size / 2, size, size);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        return out.toByteArray();
    }

    /** A one-page PDF 1.4 handout naming the lesson, with an exact cross-reference table. */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 20 Tf 72 770 Td (" + text + ") Tj 0 -32 Td /F1 12 Tf (eClass lesson handout) Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 4 0 R>>>>/Contents 5 0 R>>",
                "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>",
                "<</Length " + stream.length() + ">>\nstream\n" + stream + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) out.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        out.append("trailer\n<</Size ").append(objects.length + 1).append("/Root 1 0 R>>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
