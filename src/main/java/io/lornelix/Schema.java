package io.lornelix;

import io.lornelix.admin.privilege.UserPrivileges;
import io.lornelix.conf.WarehouseConfiguration;
import io.lornelix.file.IO;
import io.lornelix.server.Cluster;
import io.lornelix.util.JsonHelper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonGenerator;

/**
 * A schema of the warehouse: a folder holding the folders of its tables and the files of its
 * views. Tables are found by name, ignoring case, or by alias.
 */
public class Schema {

    public static final String METADATA_FILE = "/_schema.json";

    private final String name;
    private final String dirPath;
    private final Map<String, VTable> tables = new ConcurrentSkipListMap<>();
    /** Names of the tables whose folder exists but which failed to load. */
    private final Set<String> notCorrectlyLoaded = ConcurrentHashMap.newKeySet();
    private final UserPrivileges privileges = new UserPrivileges();

    public Schema(String name) {
        this.name = name;
        WarehouseConfiguration conf = WarehouseConfiguration.getInstance();
        this.dirPath = conf.getDirectory() == null ? name : conf.getPath(name);
    }

    public String getName() {
        return name;
    }

    public String getDirPath() {
        return dirPath;
    }

    /**
     * The statement that creates this schema.
     */
    public String getSource() {
        return "CREATE SCHEMA IF NOT EXISTS " + name;
    }

    public UserPrivileges getPrivileges() {
        return privileges;
    }

    private static String key(String tableName) {
        return tableName.toLowerCase();
    }

    /**
     * @return the table or view with this name or alias, or null.
     */
    public VTable get(String tableName) {
        if (tableName == null) {
            return null;
        }
        VTable vt = tables.get(key(tableName));
        if (vt != null) {
            return vt;
        }
        for (VTable t : tables.values()) {
            if (tableName.equalsIgnoreCase(t.getAliasName())) {
                return t;
            }
        }
        return null;
    }

    /**
     * Registers a table or a view; a table of the same name is replaced.
     */
    public void add(AbstractTable table) {
        tables.put(key(table.getName()), (VTable) table);
        notCorrectlyLoaded.remove(key(table.getName()));
    }

    /**
     * Removes this very table: a newer one registered under the same name stays.
     */
    public void remove(AbstractTable table) {
        tables.computeIfPresent(key(table.getName()), (k, v) -> v == table ? null : v);
        notCorrectlyLoaded.remove(key(table.getName()));
    }

    /**
     * @return the tables, without the views.
     */
    public List<VTable> getAllVTables() {
        return tables.values().stream().filter(t -> !t.isView()).collect(Collectors.toList());
    }

    public List<VTable> getTables() {
        return getAllVTables();
    }

    public List<View> getAllViews() {
        return tables.values().stream().filter(VTable::isView).map(t -> (View) t).collect(Collectors.toList());
    }

    /**
     * @return the tables and the views.
     */
    public List<VTable> getAll() {
        return new ArrayList<>(tables.values());
    }

    public boolean isTableNotCorrectlyLoaded(String tableName) {
        return tableName != null && notCorrectlyLoaded.contains(key(tableName));
    }

    void setTableNotCorrectlyLoaded(String tableName) {
        notCorrectlyLoaded.add(key(tableName));
    }

    /**
     * Counts the tables of every schema, views and internal tables left out.
     */
    public static int getAllTableCount() {
        int count = 0;
        for (Schema schema : Schemas.getAll()) {
            for (VTable vt : schema.getAllVTables()) {
                if (!vt.isDummy()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Writes the schema privileges, only on the node that saves the metadata.
     */
    public void saveMetadata() throws IOException {
        if (!Cluster.needSaveMetadata()) {
            return;
        }
        try (JsonGenerator gene = Json.createGenerator(new BufferedOutputStream(IO.getOutputStream(dirPath + METADATA_FILE, false)))) {
            gene.writeStartObject();
            gene.write("name", name);
            UserPrivileges.saveUserPrivileges(gene, privileges.getPrivileges());
            gene.writeEnd();
        }
    }

    public void loadMetadata() throws IOException {
        if (!IO.fileExists(dirPath + METADATA_FILE)) {
            return;
        }
        try (JsonReader reader = JsonHelper.createBufferedReader(IO.getInputStream(dirPath + METADATA_FILE))) {
            JsonObject object = reader.readObject();
            privileges.getPrivileges().clear();
            UserPrivileges.loadUserPrivileges(object, privileges.getPrivileges());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Schema && name.equals(((Schema) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
