// Stand-in for a YARN cluster (a MiniYARNCluster on this machine): see the class comment.
package io.lornelix.yarn.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.server.MiniYARNCluster;

/**
 * Stand-in for a YARN cluster: starts a MiniYARNCluster (Hadoop's in-process ResourceManager and
 * NodeManagers) on this machine and writes, in a working directory, what GaYarnLauncher reads:
 * conf/yarn-site.xml (the cluster's addresses), conf/lornelix.conf (yarn.dir on the local file
 * system, container sizes, one node), conf/yarn-deploy.json, lib/ (one jar whose manifest names
 * this JVM's classpath) and the start-yarn.sh / start-node.sh scripts that the containers run.
 *
 * <pre>java -cp ... io.lornelix.yarn.launcher.MiniYarnLauncher DIR [--nodemanagers N] [--submit]</pre>
 * With --submit it runs DIR/start-yarn.sh (GaYarnLauncher) and prints its exit code. The cluster
 * runs until this process is stopped.
 */
public final class MiniYarnLauncher {

    private final File dir;
    private final MiniYARNCluster cluster;

    public MiniYarnLauncher(File dir, int nodeManagers) {
        this.dir = dir.getAbsoluteFile();
        YarnConfiguration conf = new YarnConfiguration();
        conf.setInt(YarnConfiguration.NM_PMEM_MB, 4096);
        conf.setInt(YarnConfiguration.RM_SCHEDULER_MAXIMUM_ALLOCATION_MB, 4096);
        conf.setInt(YarnConfiguration.RM_SCHEDULER_MINIMUM_ALLOCATION_MB, 128);
        // Both memory checks are switched off here, so containers that go over their memory limits
        // keep running; a NodeManager left on Hadoop's defaults enforces these limits and kills
        // such containers.
        conf.setBoolean(YarnConfiguration.NM_PMEM_CHECK_ENABLED, false);
        conf.setBoolean(YarnConfiguration.NM_VMEM_CHECK_ENABLED, false);
        conf.set("fs.defaultFS", "file:///");
        cluster = new MiniYARNCluster("lornelix-yarn", nodeManagers, 1, 1);
        cluster.init(conf);
    }

    public void start() throws IOException {
        cluster.start();
        writeFiles();
    }

    public void stop() {
        cluster.stop();
    }

    public File getDirectory() {
        return dir;
    }

    public Configuration getConfig() {
        return cluster.getConfig();
    }

    private void writeFiles() throws IOException {
        File conf = new File(dir, "conf");
        File lib = new File(dir, "lib");
        conf.mkdirs();
        lib.mkdirs();
        new File(dir, "yarn").mkdirs();

        try (OutputStream out = new FileOutputStream(new File(conf, "yarn-site.xml"))) {
            cluster.getConfig().writeXml(out);
        }

        Properties props = new Properties();
        try (InputStream in = MiniYarnLauncher.class.getClassLoader().getResourceAsStream("lornelix.conf")) {
            if (in != null) {
                props.load(in);
            }
        }
        props.setProperty("warehouse", new File(dir, "warehouse").getPath());
        props.setProperty("log.dir", new File(dir, "logs").getPath());
        props.setProperty("history.dir", new File(dir, "history").getPath());
        props.setProperty("history.export", new File(dir, "history-export").getPath());
        props.setProperty("hive.log.dir", new File(dir, "logs/hive").getPath());
        props.setProperty("yarn.dir", "file://" + new File(dir, "yarn").getPath());
        props.setProperty("yarn.memory.mb", "1024");
        props.setProperty("yarn.memory.master.mb", "512");
        props.setProperty("nodes.requested", "1");
        props.setProperty("cores", "2");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(conf, "lornelix.conf")), StandardCharsets.UTF_8)) {
            props.store(w, "Written by the YARN stand-in launcher");
        }

        Files.writeString(new File(conf, "yarn-deploy.json").toPath(),
                "{\n  \"version\": \"mini-yarn\",\n  \"directories\": [\"lib\", \"conf\"],\n  \"files\": [\"start-yarn.sh\", \"start-node.sh\"]\n}\n");

        writeClasspathJar(new File(lib, "lornelix-classpath.jar"));

        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        script(new File(dir, "start-yarn.sh"), java, "io.lornelix.yarn.GaYarnLauncher");
        script(new File(dir, "start-node.sh"), java, "io.lornelix.server.NodeServer");
    }

    /**
     * A jar holding only a manifest whose Class-Path is this JVM's classpath, so that containers
     * on this machine load the same classes without copying them.
     */
    private static void writeClasspathJar(File jar) throws IOException {
        List<String> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            File f = new File(entry).getAbsoluteFile();
            if (f.getName().equals("*")) {
                File[] jars = f.getParentFile().listFiles((d, n) -> n.endsWith(".jar"));
                for (File j : jars == null ? new File[0] : jars) {
                    urls.add(j.toURI().toString());
                }
            } else {
                urls.add(f.toURI().toString());
            }
        }
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", urls));
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.flush();
        }
    }

    private static void script(File file, String java, String mainClass) throws IOException {
        Files.writeString(file.toPath(), "#!/bin/bash\nexec \"" + java + "\" -Xmx512m -cp \"conf:lib/*\" " + mainClass + " \"$@\"\n");
        file.setExecutable(true);
    }

    /**
     * Runs GaYarnLauncher (start-yarn.sh) in the working directory and returns its exit code.
     */
    public int submit() throws IOException, InterruptedException {
        Process p = new ProcessBuilder("bash", "start-yarn.sh").directory(dir).inheritIO().start();
        return p.waitFor();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: MiniYarnLauncher DIR [--nodemanagers N] [--submit]");
            System.exit(1);
        }
        int nodeManagers = 1;
        boolean submit = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--nodemanagers")) {
                nodeManagers = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--submit")) {
                submit = true;
            }
        }
        MiniYarnLauncher launcher = new MiniYarnLauncher(new File(args[0]), nodeManagers);
        launcher.start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        System.out.println("MiniYARNCluster started, ResourceManager at " + launcher.getConfig().get(YarnConfiguration.RM_ADDRESS));
        System.out.println("Submit with: cd " + launcher.getDirectory() + " && bash start-yarn.sh");
        if (submit) {
            System.out.println("GaYarnLauncher exit code: " + launcher.submit());
        }
        Thread.currentThread().join();
    }
}
