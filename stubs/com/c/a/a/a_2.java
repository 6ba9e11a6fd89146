// Stand-in for the cloud scan SDK's obfuscated scan client com.c.a.a.a_2 and its builder a_3 (not
// available). The cloud server is replaced by a local signature list file: the system property
// "scan.signatures", else "signatures.txt" in the app's files dir. Its lines are
// md5<TAB>score<TAB>virusName[<TAB>category]; an app whose MD5 is not listed is clean (score 0).
// Answers from cloudScan are kept in "scan_cache.txt" (same line format) in the files dir, and
// cacheCheck answers from there.
package com.c.a.a;

import android.content.Context;

import com.c.a.b.b_2;
import com.c.a.b.g;
import com.scan.engine.core.PkgInfoPopulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 extends PkgInfoPopulator {
    private static final String CACHE_FILE = "scan_cache.txt";

    private final Context context;

    private a_2(a_3 builder) {
        context = builder.context;
    }

    @Override
    public com.c.a.b.f populatePkgInfo(String packageName, String apkPath) throws IOException {
        return new com.c.a.b.f(packageName, apkPath, md5Hex(apkPath));
    }

    /**
     * One answer per app, in the order given; apps not in the cache come back with score -1.
     */
    public f cacheCheck(List<com.c.a.b.f> pkgs) {
        Map<String, String[]> cache = readCache();
        List<b_2> list = new ArrayList<b_2>();
        for (com.c.a.b.f pkg : pkgs) {
            String[] entry = cache.get(pkg.getMd5());
            list.add(entry != null ? toResult(pkg, entry) : new b_2(pkg.getPackageName(),
                    pkg.getApkPath(), pkg.getMd5(), -1, "", ""));
        }
        return new f(true, list);
    }

    /**
     * Looks the apps up in the signature list and caches the answers. Fails (isSuccess() false, empty
     * list) when the list can't be read, as a lookup fails when the server can't be reached.
     */
    public f cloudScan(List<com.c.a.b.f> pkgs) {
        Map<String, String[]> signatures;
        try {
            signatures = readEntries(signatureFile());
        } catch (IOException e) {
            return new f(false, new ArrayList<b_2>());
        }
        List<b_2> list = new ArrayList<b_2>();
        Map<String, String[]> answers = new HashMap<String, String[]>();
        for (com.c.a.b.f pkg : pkgs) {
            String[] entry = signatures.get(pkg.getMd5());
            if (entry == null) {
                entry = new String[]{pkg.getMd5(), "0", "", ""};
            }
            b_2 result = toResult(pkg, entry);
            list.add(result);
            if (result.getScore() != -1) {
                answers.put(pkg.getMd5(), entry);
            }
        }
        synchronized (a_2.class) {
            Map<String, String[]> cache = readCache();
            cache.putAll(answers);
            try {
                FileWriter out = new FileWriter(cacheFile());
                try {
                    for (String[] entry : cache.values()) {
                        out.write(entry[0] + "\t" + entry[1] + "\t" + field(entry, 2) + "\t"
                                + field(entry, 3) + "\n");
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // the answers are still returned; they are just not remembered
            }
        }
        return new f(true, list);
    }

    private File signatureFile() {
        String path = System.getProperty("scan.signatures");
        if (path != null && !path.isEmpty()) {
            return new File(path);
        }
        return new File(context.getFilesDir(), "signatures.txt");
    }

    private File cacheFile() {
        return new File(context.getFilesDir(), CACHE_FILE);
    }

    private Map<String, String[]> readCache() {
        synchronized (a_2.class) {
            try {
                if (cacheFile().exists()) {
                    return readEntries(cacheFile());
                }
            } catch (IOException e) {
                // an unreadable cache answers nothing
            }
            return new HashMap<String, String[]>();
        }
    }

    private static b_2 toResult(com.c.a.b.f pkg, String[] entry) {
        return new b_2(pkg.getPackageName(), pkg.getApkPath(), pkg.getMd5(),
                Integer.parseInt(entry[1].trim()), field(entry, 2), field(entry, 3));
    }

    private static String field(String[] entry, int index) {
        return entry.length > index ? entry[index] : "";
    }

    /**
     * Reads md5<TAB>score<TAB>virusName[<TAB>category] lines keyed by lower-case md5; blank lines and
     * lines starting with '#' are skipped.
     */
    private static Map<String, String[]> readEntries(File file) throws IOException {
        Map<String, String[]> entries = new HashMap<String, String[]>();
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] entry = line.split("\t", -1);
                entry[0] = entry[0].trim().toLowerCase();
                entries.put(entry[0], entry);
            }
        } finally {
            in.close();
        }
        return entries;
    }

    public static class a_3 {
        private Context context;

        public a_3 setContext(Context context) {
            this.context = context;
            return this;
        }

        public a_3 setRegion(g region) {
            return this;
        }

        public a_3 setConnectionTimeout(int connectionTimeout) {
            return this;
        }

        public a_3 setSocketTimeout(int socketTimeout) {
            return this;
        }

        public a_3 setToken(String token) {
            return this;
        }

        public a_3 setDeviceId(String deviceId) {
            return this;
        }

        public a_3 setVerbose(int verbose) {
            return this;
        }

        public a_2 build() {
            return new a_2(this);
        }
    }
}
