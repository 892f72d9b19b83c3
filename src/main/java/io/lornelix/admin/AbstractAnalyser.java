/*
 * Runs index analysis on one virtual table. Requests are recorded with addRequest, grouped by key
 * and merged when one fits into another. analyse then turns them into proposals by filtering on
 * hit count, merging contained proposals, running the index merger, finding which existing indexes
 * are matched, sorting and computing cardinality. Prejoin proposals are added at the end, and the
 * last analysis time is saved. init must run first: it excludes high-cardinality fields and takes
 * a list of the existing indexes. The request history is set to null once proposals are selected.
 */
package io.lornelix.admin;

import io.lornelix.Table;
import io.lornelix.VTable;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractAnalyser {

	private static final Logger LOGGER = LogManager.getLogger(AbstractAnalyser.class);

	protected static AtomicLong ANALYSIS_ID = new AtomicLong(0L);

	protected final VTable vtable;
	protected final AnalyserParameters parameters;
	/**
	 * Starts with one entry per table. checkExisting removes each entry that a proposal matches,
	 * so the entries left can be removed.
	 */
	protected final List<ExistingIndex> existingIndexes = new ArrayList<>();

	protected Map<AbstractReq.Key, AbstractReq> hreq = new HashMap<>(); // Requests history
																		// of this
																		// analysis
	protected List<AbstractReq> proposals = new ArrayList<>();
	protected final long analysisId;
	protected final String logPrefix;
	private final IndexMerger indexMerger;

	public AbstractAnalyser(VTable vtable, AnalyserParameters parameters, long analysisId, IndexMerger indexMerger) {
		this.vtable = vtable;
		this.parameters = parameters;
		this.analysisId = analysisId;
		this.logPrefix = createLogPrefix(analysisId);
		this.indexMerger = indexMerger;
	}

	public AnalyserParameters getParameters() {
		return parameters;
	}

	public VTable getVTable() {
		return this.vtable;
	}

	public static String createLogPrefix(long analyzeId) {
		return "ANALYSIS-" + analyzeId + ": ";
	}

	protected void init(CardinalityComputer computer) {

		// High-cardinality fields are added to the excludes. An expression field is excluded by
		// its calculation source rather than by its name.
		vtable.hfields.values().stream().forEach(fi -> {
			boolean isHigh = computer.isHighCardinality(fi);
			LOGGER.info(logPrefix + "field cardinality: (" + fi.name + ") =" + computer.getCardinality(fi) + (isHigh ? " (High)" : ""));

			if (isHigh) {
				String name = fi.isExpression() ? fi.calcSource : fi.name;
				parameters.addExlude(name);
			}
		});
		buildExistingIndexes();
	}

	public abstract CardinalityComputer getCardinalityComputer();

	/**
	 * A request with a new key is stored. If it fits into the stored request, it is merged into
	 * it. If the stored request fits into the new one, the new one replaces it and absorbs it. If
	 * neither fits, the new request is discarded but its hits still count on the stored one. For
	 * example, a stored nbHit of 3 plus a request with 2 gives 5.
	 */
	public void addRequest(AbstractReq nreq, int nbHit) {
		AbstractReq.Key key = nreq.getKey();
		AbstractReq req = hreq.get(key);
		if (req == null)
			hreq.put(key, req = nreq);
		else if (nreq.isMergeableInto(req))
			nreq.mergeInto(req);
		else if (req.isMergeableInto(nreq)) {
			hreq.put(key, nreq);
			req.mergeInto(nreq);
			req = nreq;
		}
		req.nbHit += nbHit;
		req.addHit(req.getColumns());
	}

	public int getRequestCount() {
		return hreq.size();
	}

	public String getMainIndex() {
		return vtable.getMain().getName();
	}

	public String getMainIndexSource() {
		StringBuilder sb = new StringBuilder();
		buildIndex(vtable.getMain(), sb);
		return sb.toString();
	}

	public List<ExistingIndex> getRemovableIndexes() {
		List<ExistingIndex> left = new ArrayList<>();
		String baseIndex = vtable.getMain().name;
		// Main table names are compared without regard to case, so the main index is never offered
		// for removal.
		existingIndexes.stream().filter(s -> !s.getName().equalsIgnoreCase(baseIndex)).forEachOrdered(s -> left.add(s));

		return left;
	}

	public List<AbstractReq> getProposals() {
		return proposals;
	}

	public Set<String> getExcludes() {
		return parameters.getExcludes();
	}

	public Set<String> getMandatories() {
		return parameters.getMandatories();
	}

	public int getProposalCount() {
		return proposals.size();
	}

	protected void buildExistingIndexes() {
		vtable.tables.forEach(table -> existingIndexes.add(new ExistingIndex(table)));
	}

	protected void checkExisting() {
		// isExisting gets a fixed copy, so matching sees every original index even while entries
		// are removed from the live list.
		List<ExistingIndex> list = new ArrayList<>(existingIndexes);

		for (AbstractReq q : proposals) {

			ExistingIndex found = q.isExisting(list);
			if (found != null)
				existingIndexes.remove(found);
		}

	}

	protected void computeCardinality() {
		for (AbstractReq req : this.proposals)
			req.computeCardinality(parameters.getUser());
	}

	protected void selectAll() {

		// Keeps requests that reach the minimum hit count and do not hold only aggregates. On a
		// dimension table, it keeps only requests with no value proposal. The history is released
		// afterwards, so addRequest and getRequestCount cannot be used after this.
		hreq.values().stream().filter(areq -> areq.nbHit >= parameters.getMinHit()).filter(AbstractAnalyser::doesNotContainOnlyAggregate).filter(this::validForDimensionTable).forEach(this::addToProposal);
		hreq = null;

	}

	private static boolean doesNotContainOnlyAggregate(AbstractReq abstractReq) {
		// A request passes if it has any field either in its own field set or in its request
		// fields.
		if (!abstractReq.getAllFields().isEmpty()) {
			return true;
		}
		return !abstractReq.getReqFields().getAlls().isEmpty();
	}

	private boolean validForDimensionTable(AbstractReq abstractReq) {
		if (this.vtable.isDimensionTable()) {
			return abstractReq.getValuesProposal().isEmpty();
		}
		return true;
	}

	private void addToProposal(AbstractReq abstractReq) {
		proposals.add(abstractReq);
		Map<ReqFields.AggregateInfo, Integer> aggregations = abstractReq.getAggregations();
		// Aggregations seen fewer times than the minimum hit count are removed from the request's
		// own map. With a minimum of 5, an aggregation seen 3 times is dropped.
		List<ReqFields.AggregateInfo> toRemove = aggregations.entrySet().stream().filter(entry -> entry.getValue() < parameters.getMinHit()).map(Map.Entry::getKey).collect(Collectors.toList());
		toRemove.forEach(aggregations::remove);

	}

	protected void sort() {
		// Empty proposals are removed, then the rest are sorted by hit count from highest to
		// lowest.
		proposals = proposals.stream().filter(p -> !p.getProposal().isEmptyProposal()).collect(Collectors.toList());
		Collections.sort(proposals, (p1, p2) -> p2.getNbHit() - p1.getNbHit());
	}

	protected void calcAll(String logPrefix) {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format(" %s Analysis calculation start ...", logPrefix));
		}
		long start = System.currentTimeMillis();
		mergeIncludedProposals();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Analysis computation : '" + proposals.size() + "' proposals");
		}
		this.proposals = this.indexMerger.merge(this.proposals, getCardinalityComputer());
		if (LOGGER.isInfoEnabled()) {
			long end = System.currentTimeMillis();
			LOGGER.info(String.format(" %s Analysis calculation: done in %d ms", logPrefix, (end - start)));
		}
	}

	private void mergeIncludedProposals() {
		int merging = 0;

		// Proposals with fewer columns come first, so each one is compared only with proposals
		// that are the same size or larger.
		this.proposals.sort(Comparator.comparingInt(req -> req.getColumns().size())); // smaller proposals come first
		for (int n = 0; n < proposals.size() - 1; n++) {
			AbstractReq req = proposals.get(n);
			int i = n + 1;
			while (i < proposals.size()) {
				AbstractReq oreq = proposals.get(i);
				if (req.isIncludedIn(oreq.getAllFields())) {
					if (req.isMergeableInto(oreq)) {
						req.mergeInto(oreq);
						merging++;
						oreq.addHit(req.getColumns());
						// Decrementing n makes the outer loop look again at this index, which now
						// holds the next proposal. break stops at the first proposal that absorbs
						// it. For example, with [{a}, {a,b}], {a} merges into {a,b} and only {a,b}
						// remains.
						proposals.remove(n--);
						break;
					}
				}
				i++;
			}
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("%s Proposal merging %d , based on sampling count: %,d ", logPrefix, merging, getCardinalityComputer().getNumberOfRequestedSamples()));
		}
	}

	protected void analyse(long startTime) throws IOException {
		LOGGER.info(logPrefix + "Starting analysis on " + getRequestCount() + " requests.");

		selectAll();
		LOGGER.info(logPrefix + "Computing analysis on " + getProposalCount() + " proposals.");
		// The proposals are merged before checkExisting, so existing indexes are matched against
		// the final merged proposals.
		calcAll(logPrefix);

		checkExisting();

		sort();

		computeCardinality();
		StreamPrejoinComputer pjComputer = new StreamPrejoinComputer(this);
		// Prejoin proposals are added after sorting, so they stay at the end in the order the
		// computer returns them.
		List<AbstractReq> reqs = pjComputer.compute();
		reqs.forEach(req -> {
			req.rebuildProposal();
			proposals.add(req);
		});

		long end = System.currentTimeMillis();
		LOGGER.info(logPrefix + "Analysis completed with " + getProposalCount() + " proposals in (" + (end - startTime) + "ms)");
		logResult(this, logPrefix);
		end();

	}

	protected void end() throws IOException {
		vtable.setLastAnalyze(LocalDateTime.now());
		vtable.saveMetadataAccess(false);
	}

	/**
	 * Lists the tables whose name is not the index name of any proposal. The main table can appear
	 * here, and logResult reports it as kept.
	 */
	public List<Table> getIndexToDrop() {
		ArrayList<Table> result = new ArrayList<>();
		if (this.proposals != null) {
			Set<String> indexNames = this.proposals.stream().filter(req -> req.getIndexName() != null).map(AbstractReq::getIndexName).collect(Collectors.toSet());
			for (Table table : this.vtable.tables) {
				if (!indexNames.contains(table.name)) {
					result.add(table);
				}
			}
		}
		return result;
	}

	/**
	 * Joins the dims, vals, aggs and prejoin sources, putting ", " only between non-empty parts.
	 * For example, dims "a", empty vals and aggs "sum(b)" give "a, sum(b)".
	 */
	public static void buildIndex(Table t, StringBuilder sb) {
		String dims = t.getDimsSource();
		sb.append(dims);

		String vals = t.getValsSource(false);
		if (dims.length() > 0 && vals.length() > 0)
			sb.append(", ");
		sb.append(vals);

		String aggs = t.getAggsSource();
		if ((dims.length() > 0 || vals.length() > 0) && aggs.length() > 0)
			sb.append(", ");
		sb.append(aggs);

		String prejoinSource = t.getPrejoinSource();
		if ((dims.length() > 0 || vals.length() > 0 || aggs.length() > 0) && prejoinSource.length() > 0)
			sb.append(", ");
		sb.append(prejoinSource);
	}

	protected static void logResult(AbstractAnalyser res, String logPrefix) {
		for (AbstractReq req : res.getProposals()) {
			List<String> fields = req.getFieldsProposal();
			List<String> joins = req.getJoinsProposal();
			LOGGER.info(logPrefix + "proposal: " + (req.isAddProposal() ? "add (" : "keep: (" + req.getIndexName() + ") ") + "fields: (" + fields.size() + ")  joins: (" + joins.size() + ") ");
		}

		List<Table> tables = res.getIndexToDrop();
		for (Table table : tables) {
			LOGGER.info(logPrefix + "proposal: " + (table.isMain() ? "keep main" : "drop") + ": (" + table.name + ")");
		}
	}

}
