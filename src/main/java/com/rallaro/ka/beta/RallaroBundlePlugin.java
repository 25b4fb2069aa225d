/*
 * Downloads a zipped web bundle over HTTPS, checks it against a caller-supplied SHA-256, unpacks
 * it and moves it into files/rallaro-bundles/<commit>. The commit is sanitized by safeId. prepare
 * does this on its own thread in a set order: download to <commit>.zip.tmp, hash, extract into
 * <commit>.tmp, require index.html, then rename into place. Staging, boot confirmation, rollback
 * and diagnostics are delegated to RallaroOtaGuard, with activateCandidate taking the path that
 * prepare returns. cleanup removes every entry of the bundle root except the kept commit's
 * directory and its dot-suffixed temporaries.
 */
package com.rallaro.ka.beta;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@CapacitorPlugin(name = "RallaroBundle")
public class RallaroBundlePlugin extends Plugin {

    private File bundleRoot() {
        // Creates the root on first use; later calls return the same directory.
        final File root = new File(getContext().getFilesDir(), "rallaro-bundles");
        if (!root.exists()) root.mkdirs();
        return root;
    }

    /**
     * Keeps only letters, digits, '.', '_' and '-'. For example "ab/c d" becomes "abcd". Null, an
     * all-stripped value or one of dots alone (such as "..", which would name a parent directory)
     * falls back to "bundle".
     */
    private String safeId(String value) {
        final String safe = (value == null ? "" : value).replaceAll("[^A-Za-z0-9._-]", "");
        return safe.replace(".", "").isEmpty() ? "bundle" : safe;
    }

    /**
     * Reads the file in 64 KiB chunks, so memory use does not grow with the archive size. Returns
     * 64 lowercase hex characters.
     */
    private String sha256(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            final byte[] buffer = new byte[65536];
            for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder output = new StringBuilder();
        // %02x keeps the leading zero (byte 0x0a gives "0a"), and a negative byte such as -1
        // prints as "ff", so every byte adds exactly two characters.
        for (byte item : digest.digest()) output.append(String.format("%02x", item));
        return output.toString();
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory must be empty
     * to delete. A null listing skips the children.
     */
    private void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        if (file.isDirectory()) {
            final File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
        }
        file.delete();
    }

    private void unzip(File archive, File destination) throws Exception {
        // The trailing separator stops a sibling from passing the prefix check. With root
        // "/r/abc.tmp/", an entry "../abc.tmpx/f" resolves to "/r/abc.tmpx/f" and is rejected.
        final String rootPath = destination.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
            final byte[] buffer = new byte[65536];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                final File output = new File(destination, entry.getName());
                // Reject entries that would escape the destination directory
                if (!output.getCanonicalPath().startsWith(rootPath)) {
                    throw new SecurityException("Unsafe OTA archive path");
                }
                // Archives may omit directory entries, so file entries create their own parent
                // directories below.
                if (entry.isDirectory()) {
                    if (!output.exists() && !output.mkdirs()) {
                        throw new IllegalStateException("สร้างโฟลเดอร์ OTA ไม่สำเร็จ");
                    }
                } else {
                    final File parent = output.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IllegalStateException("สร้างโฟลเดอร์ OTA ไม่สำเร็จ");
                    }
                    // Overwrites rather than appends, so a duplicate entry name leaves the
                    // contents of its last occurrence.
                    try (FileOutputStream target = new FileOutputStream(output, false)) {
                        for (int read = zip.read(buffer); read != -1; read = zip.read(buffer)) {
                            target.write(buffer, 0, read);
                        }
                    }
                }
                zip.closeEntry();
            }
        }
    }

    @PluginMethod
    public void prepare(PluginCall call) {
        final String url = call.getString("url", "");
        final String expectedSha = call.getString("sha256", "");
        // The commit becomes a directory name, so it is sanitized first. An empty or unusable
        // value turns into "bundle".
        final String commit = safeId(call.getString("gitCommit", ""));
        if (url == null || !url.startsWith("https://")) {
            call.reject("OTA URL ต้องเป็น HTTPS");
            return;
        }
        final String expected = expectedSha != null ? expectedSha.trim() : "";
        if (expected.isEmpty()) {
            call.reject("OTA bundle ต้องมี SHA-256 จาก Server");
            return;
        }
        // Network and disk work run off the plugin call's thread. Every path below ends in a
        // resolve or a reject from this thread.
        new Thread(() -> {
            File zip = null;
            File extractDir = null;
            HttpURLConnection connection = null;
            try {
                final File root = bundleRoot();
                final File target = new File(root, commit);
                // A finished extraction containing index.html is reused without downloading or
                // re-hashing, so its reply carries no sha256.
                if (new File(target, "index.html").isFile()) {
                    final JSObject ret = new JSObject();
                    ret.put("path", target.getAbsolutePath());
                    ret.put("gitCommit", commit);
                    ret.put("cached", true);
                    call.resolve(ret);
                    return;
                }
                zip = new File(root, commit + ".zip.tmp");
                extractDir = new File(root, commit + ".tmp");
                // Clears leftovers from an earlier failed attempt, so mkdirs can create a fresh,
                // empty extraction directory.
                deleteTree(extractDir);
                if (!extractDir.mkdirs()) throw new IllegalStateException("สร้างพื้นที่ OTA ไม่สำเร็จ");
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/zip");
                connection.connect();
                final int status = connection.getResponseCode();
                // Any non-2xx status aborts; the catch block deletes the partial archive and
                // extraction directory.
                if (status < 200 || status >= 300) throw new IllegalStateException("ดาวน์โหลด OTA ไม่สำเร็จ HTTP " + status);
                try (
                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    FileOutputStream output = new FileOutputStream(zip, false)
                ) {
                    final byte[] buffer = new byte[65536];
                    for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
                        output.write(buffer, 0, read);
                    }
                }
                // The hash is taken from the file written to disk, so it covers exactly the bytes
                // that are then unzipped.
                final String actualSha = sha256(zip);
                // The downloaded archive must match the hash supplied by the caller
                if (!actualSha.equalsIgnoreCase(expected)) {
                    throw new SecurityException("SHA-256 ของ OTA bundle ไม่ตรงกับ Server");
                }
                // Extraction goes into the temporary directory, so a failed or incomplete archive
                // never touches the live target.
                unzip(zip, extractDir);
                if (!new File(extractDir, "index.html").isFile()) {
                    throw new IllegalStateException("OTA bundle ไม่มี index.html");
                }
                // Removes any previous target first so the rename lands on a free name. The new
                // bundle only becomes visible once the rename succeeds.
                deleteTree(target);
                if (!extractDir.renameTo(target)) {
                    throw new IllegalStateException("เปิดใช้งาน OTA bundle ไม่สำเร็จ");
                }
                zip.delete();
                final JSObject ret = new JSObject();
                ret.put("path", target.getAbsolutePath());
                ret.put("gitCommit", commit);
                ret.put("sha256", actualSha);
                ret.put("cached", false);
                call.resolve(ret);
            } catch (Exception error) {
                // A failure before the rename leaves the existing target as it was and removes
                // only the temporary files.
                if (zip != null) zip.delete();
                if (extractDir != null) deleteTree(extractDir);
                // Falls back to a fixed message when the exception carries none.
                call.reject(error.getMessage() == null ? "เตรียม OTA update ไม่สำเร็จ" : error.getMessage(), error);
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "RallaroBundle").start();
    }

    @PluginMethod
    public void activateCandidate(PluginCall call) {
        final String path = call.getString("path", "");
        final String commit = safeId(call.getString("gitCommit", ""));
        // The only check on the candidate is that the given directory holds an index.html file.
        if (path == null || path.isEmpty() || !new File(path, "index.html").isFile()) {
            call.reject("OTA candidate ไม่พร้อมใช้งาน");
            return;
        }
        try {
            // Sends the bridge's current server base path to RallaroOtaGuard.stage together with
            // the candidate path and commit; the reply reports pending as true.
            final String originUrl = getBridge().getServerBasePath();
            RallaroOtaGuard.stage(getContext(), originUrl, path, commit);
            final JSObject result = new JSObject();
            result.put("pending", true);
            result.put("gitCommit", commit);
            result.put("path", path);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("เปิดใช้ OTA candidate ไม่สำเร็จ", error);
        }
    }

    @PluginMethod
    public void confirmBoot(PluginCall call) {
        try {
            // Candidate and pending state are read before confirm runs, so the reply describes the
            // state at the time of the call.
            final String candidate = RallaroOtaGuard.candidateCommit(getContext());
            final boolean wasPending = RallaroOtaGuard.isPending(getContext());
            if (wasPending) RallaroOtaGuard.confirm(getContext());
            final String active = RallaroOtaGuard.reconcileActiveCommit(getContext());
            final JSObject result = new JSObject();
            result.put("confirmed", wasPending);
            result.put("gitCommit", candidate == null ? "" : candidate);
            // A null active commit is reported as "native".
            result.put("activeCommit", active == null ? "native" : active);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("ยืนยัน OTA boot ไม่สำเร็จ", error);
        }
    }

    @PluginMethod
    public void rollback(PluginCall call) {
        try {
            RallaroOtaGuard.rollback(getContext());
            call.resolve();
        } catch (Exception error) {
            call.reject("rollback OTA ไม่สำเร็จ", error);
        }
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        try {
            call.resolve(RallaroOtaGuard.diagnostics(getContext()));
        } catch (Exception error) {
            call.reject("อ่าน OTA diagnostics ไม่สำเร็จ", error);
        }
    }

    @PluginMethod
    public void cleanup(PluginCall call) {
        // Sanitized like prepare, so the raw id matches the directory names. Keeping "abc" spares
        // "abc", "abc.tmp" and "abc.zip.tmp" but deletes "abcd".
        final String keep = safeId(call.getString("keepGitCommit", ""));
        final File[] entries = bundleRoot().listFiles();
        if (entries != null) {
            for (File entry : entries) {
                final String name = entry.getName();
                if (!name.equals(keep) && !name.startsWith(keep + ".")) deleteTree(entry);
            }
        }
        call.resolve();
    }
}
