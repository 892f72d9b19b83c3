package io.lornelix.server.load;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.lornelix.Field;
import io.lornelix.Schema;
import io.lornelix.VTable;
import io.lornelix.exception.LoadColumnException;
import io.lornelix.joins.PreJoinSession;
import io.lornelix.server.Client;
import io.lornelix.tree.LoadParameters;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CsvFileDataLoaderTest {

    @TempDir
    Path dir;

    /**
     * Records what the loader sends and the column errors it counts, instead of inserting.
     */
    private static class RecordingLoader extends CsvFileDataLoader {
        final List<Object[]> rows = new ArrayList<>();
        final List<LoadColumnException> columnErrors = new ArrayList<>();

        RecordingLoader(LoadContext context, VTable vTable, long limit) {
            super(context, 0, vTable, 1, limit, "user", vTable.getName());
        }

        @Override
        protected void sendInsertRow(PreJoinSession preJoinSession, Object[] row, Client.LineInsertContext context) {
            rows.add(row);
        }

        @Override
        protected void handleLoadColumnException(LoadColumnException e) {
            columnErrors.add(e);
            super.handleLoadColumnException(e);
        }
    }

    private VTable table() {
        VTable vTable = new VTable("sales", new Schema("test"));
        // Fields without index: the loader converts and sends rows, nothing is inserted.
        vTable.initializeExternal(Arrays.asList(new Field().init("year", Field.Type.INT, true, false),
                new Field().init("id", Field.Type.INT, true, false), new Field().init("name", Field.Type.STRING, true, false)));
        return vTable;
    }

    private RecordingLoader loader(String content, String prefix, long skip, long limit) throws Exception {
        Path file = dir.resolve("data.csv");
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        LoadParameters parameters = new LoadParameters();
        parameters.setDataFormat(LoadContext.Format.CSV);
        parameters.setDataSep(",");
        parameters.setSkip(skip);
        return new RecordingLoader(new LoadContext(file.toString(), prefix, parameters), table(), limit);
    }

    @Test
    void badLinesAreCountedAndTheOthersLoaded() throws Exception {
        RecordingLoader loader = loader("id,name\n1,a\nnot-a-number,b\n3\n4,d\n", "2020", 1, -1L);

        assertFalse(loader.processExecuteLoad(null));

        // The prefix value fills the first field; the header is skipped.
        assertEquals(2, loader.rows.size());
        assertArrayEquals(new Object[]{2020, 1, "a"}, loader.rows.get(0));
        assertArrayEquals(new Object[]{2020, 4, "d"}, loader.rows.get(1));
        // The value that is not a number and the short line are both column errors.
        assertEquals(2, loader.columnErrors.size());
        assertEquals("id", loader.columnErrors.get(0).getField());
    }

    @Test
    void limitStopsTheLoad() throws Exception {
        RecordingLoader loader = loader("1,a\n2,b\n3,c\n", "2021", 0, 2L);

        loader.processExecuteLoad(null);

        assertEquals(2, loader.rows.size());
    }
}
