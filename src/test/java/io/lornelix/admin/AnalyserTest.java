/*
 * Feeds an Analyser with requests parsed from SQL and checks the index it proposes. A saved
 * sampling of 20 rows gives the analyser column cardinalities, and amount, with a distinct value
 * on every row, ends up excluded. The statements run several times each, sharing one SQLCache and
 * one ReqStatistics, and analyse then turns the hits into proposals. A second analyser checks that
 * a proposal is matched to an index holding its keys first, even though that index also holds
 * every column.
 */
package io.lornelix.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lornelix.Field;
import io.lornelix.TestWarehouse;
import io.lornelix.VTable;
import io.lornelix.admin.analyser.SamplingStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyserTest {

    /**
     * Each pass parses the statement against every name the VTable answers to and adds each
     * resulting Req with weight 1. The cache and stats are shared across calls, so their counts
     * add up over the whole test.
     */
    private static void run(Analyser analyser, VTable vt, String statement, int times, SQLCache cache, ReqStatistics stats) {
        for (int i = 0; i < times; i++) {
            for (Req req : Req.getReqs("default", vt.getAllPossibleNames(), statement, analyser.getParameters(),
                    analyser.getSample(), cache, stats, "")) {
                analyser.addRequest(req, 1);
            }
        }
    }

    @Test
    void repeatedQueriesOfASmallTableGiveOneIndexWithTheFilteredColumnFirst(@TempDir Path tmp) throws Exception {
        TestWarehouse.init(tmp, 1);
        Field city = new Field().init("city", Field.Type.STRING, true, false);
        Field product = new Field().init("product", Field.Type.STRING, true, false);
        Field amount = new Field().init("amount", Field.Type.BIGINT, false, true);
        VTable vt = TestWarehouse.createTable("sales", new String[] {"count(*)"}, city, product, amount).getVTable();

        // 20 sampled rows: 2 cities, 4 products, 20 amounts (a high cardinality column)
        SamplingStore sampling = new SamplingStore();
        sampling.vtable = vt;
        sampling.columns = new String[] {"city", "product", "amount"};
        sampling.rows = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Row i gets city paris or lyon by i % 2, product p0 to p3 by i % 4, and amount i,
            // giving 2, 4 and 20 distinct values.
            sampling.rows.add(new String[] {i % 2 == 0 ? "paris" : "lyon", "p" + (i % 4), String.valueOf(i)});
        }
        sampling.requested = 100;
        SamplingStore.save(vt, sampling);

        AnalyserParameters params = new AnalyserParameters();
        Analyser analyser = new Analyser(vt, params, 1L, IndexMergerFactory.createIndexMerger(params, 1L));
        assertTrue(params.getExcludes().contains("amount"));

        SQLCache cache = new SQLCache();
        ReqStatistics stats = new ReqStatistics();
        run(analyser, vt, "SELECT city, SUM(amount) FROM sales GROUP BY city", 3, cache, stats);
        run(analyser, vt, "SELECT product, COUNT(*) FROM sales WHERE city = 'paris' GROUP BY product", 3, cache, stats);
        run(analyser, vt, "SELECT product FROM sales WHERE product = 'p1' GROUP BY product", 1, cache, stats);
        run(analyser, vt, "SELECT nothing FROM nowhere", 1, cache, stats);
        // 3 + 3 + 1 + 1 = 8 statements. The first 7 name sales and match it; the last names no
        // known table and counts as the single error.
        assertEquals(8, stats.getCount());
        assertEquals(7, stats.getTableMatch());
        assertEquals(1, stats.getErrors());

        analyser.analyse(System.currentTimeMillis());

        // the city query folds into the city/product one; the query seen once is below minHit
        List<AbstractReq> proposals = analyser.getProposals();
        assertEquals(1, proposals.size());
        AbstractReq proposal = proposals.get(0);
        // 6 hits are the 3 city queries plus the 3 city and product queries they fold into.
        assertEquals(6, proposal.getNbHit());
        assertEquals(Arrays.asList("`city`", "`product`"), proposal.getKeysProposal());
        assertTrue(proposal.getAggregatesProposal().stream().anyMatch(a -> a.toLowerCase().contains("sum(") && a.contains("amount")));
        assertTrue(proposal.isAddProposal());
        // Product fixes city in the sample (p0 and p2 are always paris, p1 and p3 always lyon), so
        // the city and product pairs number 4.
        assertEquals(4, proposal.getCardinality());
        assertEquals(AbstractReq.Cardinality.SMALL, proposal.getCardinalityName());

        // an index as ADD INDEX builds it for a proposal (its keys, the other columns as values)
        // holds every column, as the main one does, yet it is the one that serves the proposal
        analyser = new Analyser(vt, new AnalyserParameters(), 2L, IndexMergerFactory.createIndexMerger(params, 2L));
        run(analyser, vt, "SELECT city, product FROM sales WHERE city = 'lyon' GROUP BY city, product", 3, cache, stats);
        analyser.analyse(System.currentTimeMillis());
        proposal = analyser.getProposals().get(0);
        assertEquals(Arrays.asList("`city`", "`product`"), proposal.getProposal().getProposals());
        ExistingIndex main = new ExistingIndex(vt.getTable("sales0"));
        assertNull(proposal.isExisting(Arrays.asList(main)));
        // sales1 holds the same three columns, keys first in proposal order, and no aggregates.
        vt.addTableAndInit("sales1", new Field[] {city.clone(), product.clone(), amount.clone()}, new String[0], null, true, null);
        assertEquals("sales1", proposal.isExisting(Arrays.asList(main, new ExistingIndex(vt.getTable("sales1")))).getName());
        assertEquals("sales1", proposal.getIndexName());
    }
}
