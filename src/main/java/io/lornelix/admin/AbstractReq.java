package io.lornelix.admin;

import com.foundationdb.sql.StandardException;
import com.google.common.collect.Lists;

import io.lornelix.AliasField;
import io.lornelix.Base;
import io.lornelix.Delegate;
import io.lornelix.Field;
import io.lornelix.Table;
import io.lornelix.VTable;
import io.lornelix.View;
import io.lornelix.conf.ConfAnalyserOptions;
import io.lornelix.conf.ConfOption;
import io.lornelix.server.Cluster;
import io.lornelix.server.Master;
import io.lornelix.server.Request;
import io.lornelix.tree.AggregateOp;
import io.lornelix.tree.CloneTree;
import io.lornelix.tree.GenericJoin;
import io.lornelix.tree.Parser;
import io.lornelix.tree.RefTree;
import io.lornelix.tree.TableAlias;
import io.lornelix.tree.Tree;
import io.lornelix.util.SafeCast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractReq {

	private static final Logger LOGGER = LogManager.getLogger(AbstractReq.class);

	public enum Cardinality {
		SMALL, MEDIUM, BIG, DANGEROUS
	};

	/**
	 * Positions of the index name and its row count inside each row returned by SHOW MEMORY ALL.
	 */
	private static final int INDEX_NAME_IDX = 4;
	private static final int INDEX_COUNT_IDX = 5;

	protected VTable vtable;
	protected Table table;
	protected List<Field> tableFields;
	protected ReqFields reqFields;
	protected final Map<GenericJoin, ReqFields> preJoinFields = new HashMap<>();
	protected final Map<String, Integer> colHits = new HashMap<>();
	protected int nbHit = 0;
	protected boolean isHigh = false;
	protected boolean beware = false;
	protected boolean createPreJoin = true;
	protected boolean noOptimization = false;
	protected final ReqProposal proposal = new ReqProposal();
	protected String indexName;
	/**
	 * A negative value means not evaluated yet. getCardinality relies on this sentinel to evaluate
	 * lazily.
	 */
	protected long cardinality = Long.MIN_VALUE;
	protected long totalLines;
	protected Cardinality cardinalityName;
	protected int lowerCardinalitySlice = 0;
	protected int upperCardinalitySlice = 100;
	protected final AnalyserParameters params;

	protected AbstractReq(AnalyserParameters params) {
		this.params = params;
	}

	protected abstract CardinalityComputer getCardinalityComputer();

	protected void evaluateCardinality(boolean isExistingIndex) {
		if (isExistingIndex) {
			cardinality = getApproximatedIndexLineCountPerNode();
		} else {
			cardinality = getCardinalityComputer().getCardinality(getAllFields());
		}
	}

	/**
	 * Slices are tried from smallest to biggest, and each one takes the previous threshold as its
	 * lower bound, giving the ranges [0, small), [small, medium) and [medium, big). Anything left
	 * over is DANGEROUS.
	 */
	public AbstractReq computeCardinality(String user) {

		boolean isExistingIndex = isExistingIndex();
		evaluateCardinality(isExistingIndex);

		totalLines = getTotalLines(isExistingIndex, user);

		// tiny
		if (computeCardinalitySlice(ConfAnalyserOptions.EVAL_CARDINALITY_SMALL, Cardinality.SMALL, 0)) {
			return this;
		}

		// medium
		if (computeCardinalitySlice(ConfAnalyserOptions.EVAL_CARDINALITY_MEDIUM, Cardinality.MEDIUM,
				ConfAnalyserOptions.EVAL_CARDINALITY_SMALL.getInt())) {
			return this;
		}

		// big
		if (computeCardinalitySlice(ConfAnalyserOptions.EVAL_CARDINALITY_BIG, Cardinality.BIG,
				ConfAnalyserOptions.EVAL_CARDINALITY_MEDIUM.getInt())) {
			return this;
		}

		// upperCardinalitySlice is left unchanged here, so on a fresh instance it stays at its
		// default of 100.
		cardinalityName = Cardinality.DANGEROUS;
		lowerCardinalitySlice = ConfAnalyserOptions.EVAL_CARDINALITY_BIG.getInt();

		return this;
	}

	ColHit createHit(Field fi, String tableName, boolean isValue) {
		return new ColHit(fi, tableName, isValue);
	}

	public VTable getVTable() {
		return vtable;
	}

	public Table getTable() {
		return table;
	}

	public Map<String, Integer> getColHits() {
		return colHits;
	}

	public ReqFields getReqFields() {
		return reqFields;
	}

	public int getNbHit() {
		return nbHit;
	}

	public boolean isBeware() {
		return beware;
	}

	/**
	 * returns true if no index exists yet for this req
	 */
	public boolean isAddProposal() {
		return vtable.getTable(getIndexName()) == null;
	}

	public boolean noOptimization() {
		return noOptimization;
	}

	public boolean isValid() {
		if (noOptimization) {
			return false;
		}
		if (vtable.isExternal()) {
			// some optimizations are possible only on several fields
			return hasAllowedAllColumns();
		}

		return true;
	}

	/**
	 * return true iff the number of columns inside an all is limited This constraint
	 * is used when some complex optimizations can be performed on file based
	 * requests
	 */
	public boolean hasAllowedAllColumns() {
		return reqFields.getAlls().size() <= params.getAllowedAllFields();
	}

	public List<Field> getTableFields() {
		return tableFields;
	}

	public String getIndexName() {
		return indexName;
	}

	public boolean isExistingIndex() {

		Table t = vtable.getTable(indexName);
		return t != null;
	}

	public List<Field> getColumns() {
		return reqFields.getCols();
	}

	public List<String> getColumnsName() {
		return reqFields.getCols().stream().map(Field::getName).collect(Collectors.toList());
	}

	public Map<ReqFields.AggregateInfo, Integer> getAggregations() {
		return reqFields.getAggregates();
	}

	/**
	 * The proposal is only built when missing. Merged data added after that needs rebuildProposal
	 * to show up.
	 */
	protected void ensureProposalBuild() {
		// we could need to rebuild the proposal if some merge occurs before
		// asking a proposal
		if (proposal.getProposal() == null) {
			proposal.buildProposal(this, reqFields, preJoinFields, colHits);
		}
	}

	public void rebuildProposal() {
		// try ensureProposalBuild to avoid this call unless it's
		// absolutively needed.
		proposal.buildProposal(this, reqFields, preJoinFields, colHits);
	}

	public ReqProposal getProposal() {
		ensureProposalBuild();
		return proposal;
	}

	/**
	 * Once an index exists its own representation is reported. Otherwise the lazily built proposal
	 * is used.
	 */
	public List<String> getFieldsProposal() {
		Table index = vtable.getTable(getIndexName());
		if (index == null) {
			return getProposal().getProposals();
		} else {
			return index.getFieldRepresentations();
		}
	}

	public List<String> getJoinsProposal() {
		Table index = vtable.getTable(getIndexName());
		if (index == null) {
			return getProposal().getProposalsJoins().stream().map(j -> j.getSql()).collect(Collectors.toList());
		} else {
			return index.getJoins().stream().map(j -> j.getSql()).collect(Collectors.toList());
		}
	}

	public List<String> getKeysProposal() {
		Table index = vtable.getTable(getIndexName());
		if (index == null) {
			return getProposal().getKeys().stream().map(k -> k.getName()).collect(Collectors.toList());
		} else {
			return index.getDimFieldRepresentations();
		}
	}

	public List<String> getValuesProposal() {
		Table index = vtable.getTable(getIndexName());
		if (index == null) {
			return getProposal().getValues().stream().map(k -> k.getName()).collect(Collectors.toList());
		} else {
			return index.getValuesRepresentations();
		}
	}

	public List<String> getAggregatesProposal() {
		Table index = vtable.getTable(getIndexName());
		if (index == null) {
			return getProposal().getAggregates().stream().map(k -> k.source()).collect(Collectors.toList());
		} else {
			return index.getAggregatesRepresentations();
		}
	}

	public long getCardinality() {
		evaluateCardinality();

		return cardinality;
	}

	public double getCardinalityPercentage() {
		// With cardinality 1 and totalLines 3 this gives 33.333..., stored as 33.33. HALF_DOWN
		// turns 12.345 into 12.34. A totalLines of 0 gives NaN or infinity, which is reported as
		// 0.0.
		double val = cardinality * 100d / totalLines;

		if (val == 0 || Double.isNaN(val) || Double.isInfinite(val)) {
			return 0.0;
		}

		BigDecimal roundedDecimal = BigDecimal.valueOf(val).setScale(2, RoundingMode.HALF_DOWN);

		return roundedDecimal.doubleValue();
	}

	public long getTotalLines() {
		return totalLines;
	}

	public Cardinality getCardinalityName() {
		return cardinalityName;
	}

	public int getLowerCardinalitySlice() {
		return lowerCardinalitySlice;
	}

	public int getUpperCardinalitySlice() {
		return upperCardinalitySlice;
	}

	private void evaluateCardinality() {

		if (cardinality < 0) {
			// lazy loading of cardinality as evaluation may be time consuming
			evaluateCardinality(isExistingIndex());
		}
	}

	protected boolean computeCardinalitySlice(ConfOption evalCardinality, Cardinality expected, int lowerSlice) {

		final int c = evalCardinality.getInt();
		// Integer division on long: with totalLines 1000 and c 10 the threshold is 100, so
		// cardinality 99 falls in the slice and 100 does not. The test is strict, so a value
		// exactly on the threshold moves to the next slice.
		if (cardinality < totalLines * c / 100) {
			cardinalityName = expected;
			lowerCardinalitySlice = lowerSlice;
			upperCardinalitySlice = c;
			return true;
		}
		return false;
	}

	protected void parsePlan(AbstractSQLPlan plan, AnalyserParameters params, CardinalityComputer samp, String logPrefix) {

		// build vref
		if (plan.getVTable().isView()) {
			vtable = ((View) plan.getVTable()).getVTable();
		} else {
			vtable = plan.getVTable();
		}

		if (params.getIndexHandling() == AnalyserParameters.IndexHandling.TUNING && isFullIndex(plan)) {
			table = plan.getTable();
			if (table != null) {
				// use the source table name
				indexName = table.getName();
			}
		}

		// resolve list calculated fields if any
		reqFields = new ReqFields(vtable);
		tableFields = Lists.newArrayList(vtable.getFields());
		vtable.hcalcs.values().stream().forEach(f -> addField(f, params.handleIfHighCard(false)));

		List<RefTree> vref = new ArrayList<>();

		// check joins and parameter
		List<GenericJoin> joins = plan.getJoins();
		// Must run before sampling and aggregate checks: it decides createPreJoin and fills the
		// proposal joins that both of them read.
		handleJoins(joins, vref, params.isPrejoin());

		// we take all used tables
		setUpPreJoinSampling(logPrefix);

		Map<String, Field> functions = new HashMap<>();

		// columns in select (may embed functions)
		// -----------------------------------------------
		// AbstractSQLPlan use a ref on vtable to generate select list
		// as column expressions or JoinGroups contains a reference on the Table
		// we clone select list to avoid alteration by future pass
		List<Tree> selects = plan.getSelect().stream().map(t -> CloneTree.clone(t)).collect(Collectors.toList());

		selects.stream().forEach(tree -> check(tree, vref, functions, params.handleIfHighCard(false)));

		// where clause
		// -------------

		// AbstractSQLPlan use a ref on vtable to generate where condition
		// as column expressions or JoinGroups contains a reference on the Table
		// we clone where condition to avoid alteration by future pass
		List<Tree> where = plan.getWhere().stream().map(t -> CloneTree.clone(t)).collect(Collectors.toList());
		List<Tree> extractFunctions = new ArrayList<>();
		where.forEach(t -> {
			t.getExpressionsOrRef(extractFunctions);
			extractFunctions.forEach(tree -> check(tree, vref, functions, params.handleIfHighCard(true)));
		});

		checkAggregates(plan, vref);

		// excluded columns, handled as high cardinality columns
		List<Field> highs = new ArrayList<>();
		Set<Field> mainRefs = buildMap(vtable.getName(), vref, false, null, null);
		setUpColums(reqFields, mainRefs, params.getExcludes(), highs, functions);

		reqFields.selectMandatories(vtable, params.getMandatories());
		reqFields.selectFields(samp, functions, !joins.isEmpty() && params.isPrejoin(), false);
		List<Field> whereHighCols = reqFields.buildWhereColumns(params.getExcludes(), where);

		// Support very high cardinality first
		if (isHigh) {
			// handleHighCardinality may clear isHigh, which changes how this request merges later.
			isHigh = reqFields.handleHighCardinality(samp, whereHighCols, highs);
		}

		List<RefTree> joinRefs = new ArrayList<>();
		// setUpPreJoins receives a copy, so the references collected for the main table are not
		// handed over as the same list.
		joinRefs.addAll(vref);
		setUpPreJoins(joinRefs, functions, joins, logPrefix);
	}

	protected void addField(Field f, boolean onlyIfHighCard) {

		if (f == null || tableFields.contains(f)) {
			// already known
			return;
		}
		// An expression added with onlyIfHighCard is kept only when it references at least one
		// high cardinality column. Null or already known fields are ignored.
		if (f.isExpression() && onlyIfHighCard) {
			List<RefTree> list = new ArrayList<>();
			if (f.calcTree != null) {
				f.calcTree.getReferences(list, list);
			}

			long count = list.stream().filter(t -> getCardinalityComputer().isHighCardinality(t.getField())).count();
			if (count == 0) {
				return;
			}
		}
		tableFields.add(f);
	}

	public List<Field> getAllFields() {
		List<Field> all = new ArrayList<>();

		// Cloned prejoin fields get their joined table set, so the ReqFields entries keep their
		// own table.
		if (table != null) {
			for (Field field : table.fields) {
				all.add(field);
			}
		} else {
			all.addAll(reqFields.getCols());
			preJoinFields.values().stream().forEach(rf -> addFields(all, rf.getTable(), rf.getCols()));
		}

		return all;
	}

	protected void addFields(List<Field> all, VTable table, List<Field> list) {
		list.stream().forEach(f -> all.add(copy(table, f)));
	}

	protected Field copy(VTable table, Field f) {
		Field copy = f.clone();
		copy.setTable(table);
		return copy;
	}

	/**
	 * True when every field of this request has an alias-insensitive match in all. A request with
	 * no fields is always included.
	 */
	boolean isIncludedIn(List<Field> all) {

		for (Field col : getAllFields()) {
			long count = all.stream().filter(c -> ReqFields.checkWithoutAlias(c, col)).count();
			if (count == 0) {
				return false;
			}
		}
		return true;
	}

	public class Key {

		private final String indexName;
		private final List<Field> columns;
		private final List<GenericJoin> joins;

		// key for merge
		public Key(List<Field> columns, List<GenericJoin> joins) {
			this.columns = columns;
			this.joins = joins;
			this.indexName = "";
		}

		// key for SAC merge to allow SAC merge
		public Key(String index, List<GenericJoin> joins) {
			this.columns = new ArrayList<>();
			this.joins = joins;
			this.indexName = index;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 73 * hash + Objects.hashCode(this.indexName);
			hash = 73 * hash + Objects.hashCode(this.columns);
			hash = 73 * hash + Objects.hashCode(this.joins);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final Key other = (Key) obj;
			if (!Objects.equals(this.indexName, other.indexName)) {
				return false;
			}
			if (!Objects.equals(this.columns, other.columns)) {
				return false;
			}
			if (!Objects.equals(this.joins, other.joins)) {
				return false;
			}
			return true;
		}

	}

	public Key getKey() {
		if (table != null) {
			return new Key(table.getName(), proposal.getProposalsJoins());
		}
		return new Key(getAllFields(), proposal.getProposalsJoins());
	}

	protected abstract boolean isFullIndex(AbstractSQLPlan plan);

	public boolean isMergeableInto(AbstractReq req) {
		if (req.table != null) {
			// we can only merge into table with the same key
			// TODO allow COUNT(*) on top of pure distinct value agggregation
			return (req.table == table && canMergeJoins(req));
		} else {
			if (!isMergeAllowedForHighCardinality(req)) {
				return false;
			}
		}
		return canMergeJoins(req);
	}

	void mergeInto(AbstractReq req) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("merging: (" + this + ")  to (" + req + ")");
		}

		reqFields.mergeInto(req.reqFields, null);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("merging result: (" + req + ")");
		}

		req.nbHit += nbHit;
		req.beware |= beware;
		req.addHit(reqFields.getCols());

		// Only fields that req does not already contain are appended, so repeated merges do not
		// duplicate them.
		tableFields.stream().filter(f -> !req.tableFields.contains(f)).forEach(f -> req.tableFields.add(f));

		for (GenericJoin j : preJoinFields.keySet()) {

			java.util.Map.Entry<GenericJoin, ReqFields> jj = req.preJoinFields.entrySet().stream()
					.filter(pjf -> pjf.getKey().equalsWithoutAlias(j)).findFirst().get();
			preJoinFields.get(j).mergeInto(jj.getValue(), jj.getKey().getAlias());
		}
	}

	protected void setUpColums(ReqFields fields, Set<Field> href, Set<String> excludes, List<Field> highs, Map<String, Field> functions) {

		for (Field field : href) {

			String colName = field.name;
			// Excluded columns never become regular columns. They mark the request as high
			// cardinality instead.
			if (excludes.contains(colName)) {
				isHigh = true;
				highs.add(field);
				continue;
			}
			if (field.calcSource != null) {
				try {
					// The parsed tree is set on a clone, so the shared field is left untouched. If
					// parsing fails, the original field is still added, without a tree.
					Tree tree = new Parser(false).parseExpression(field.calcSource, vtable);
					field = field.clone();
					field.calcTree = tree;
					functions.put(field.calcSource, field);
				} catch (StandardException e) {
					Base.log("Can't parse expression " + field.calcSource, e);
				}
			}
			fields.addColumn(field);
		}
	}

	/**
	 * This method check a tree and add it to a list of field if the tree is
	 * 
	 * in a plain function in this case, the function can possibly be optimized
	 * 
	 * in another case, all references are added to the ref list
	 * 
	 * @param tree
	 *            : the tree to be analysed
	 * @param vref
	 *            : the list of ref
	 * @param functions
	 *            : the list of functions
	 * @param onlyIfHighCard
	 *            : if true, function is only included into the function list if it
	 *            has one or more high cardinality column, else it will only be
	 *            added if the given tree is not cachable
	 */
	protected void check(Tree tree, List<RefTree> vref, Map<String, Field> functions, boolean onlyIfHighCard) {

		Field treeField = tree.getField();
		if (tree.isFunction() && !tree.isAggregate()) {
			// in the case of a non high card function (with all refernces on not
			// high card field and cachable)
			// include each references (to avoid checking function in
			// proposal)
			if (onlyIfHighCard || !tree.isCachable()) {
				List<RefTree> list = new ArrayList<>();
				tree.getReferences(list, list);
				if (tree.isCachable()) {
					// if is cachable, the predicat is for a select or values
					// otherwise it is on a where clause
					// so we pick a cache on filter
					long count = list.stream().filter(t -> getCardinalityComputer().isHighCardinality(t.getField())).count();
					if (count == 0) {
						vref.addAll(list);
						return;
					}
				} else {
					// not cachable we always want the references
					// to optimize the query
					vref.addAll(list);
					return;
				}
			}

			ExpressionOptimizer optimizer = new ExpressionOptimizer(tree, params);
			List<Tree> reductions = optimizer.optimize();
			for (Tree t : reductions) {
				addFunction(functions, t);
			}
			return;
		}
		// A calculated field whose tree is missing or non-cachable contributes no references at
		// all.
		if (treeField != null && treeField.isCalculatedField()) {
			// skip a not-existing calculated field from the list
			if (treeField.calcTree != null && treeField.calcTree.isCachable()) {
				// take references only for cachable clac field
				tree.getReferences(vref, vref);
			}
		} else {
			tree.getReferences(vref, vref);
		}
	}

	private void addFunction(Map<String, Field> functions, Tree tree) {
		String source = tree.getSource(vtable.getName(), true, true);

		Field fi = tree.getField();
		if (fi != null && fi.isExpression()) {
			// special case -> on an expression
			// from reduce or other, we want to normalize the expression
			// to avoid multiple redundant column for the same display

			// we pick back the best expression we have
			source = fi.calcSource;
		}

		Field field = new Field().init(source, tree.getFieldType(), true, false);
		field.calcSource = source;
		field.calcTree = tree;
		field.setExpression(true);
		functions.put(source, field);
	}

	protected void checkAggregate(AggregateOp op, List<RefTree> vref) {

		List<RefTree> refs = new ArrayList<>();
		op.forceGetReferences(refs, refs);

		// An aggregate without references is constant and is never recorded.
		if (refs.isEmpty()) {
			// remove constant agregate
			return;
		}

		boolean isFixAggregate = op.getAggregateFunction() == AggregateOp.Funct.FIX;
		if ((op.getAggregateFunction() == AggregateOp.Funct.DISTINCT) || isFixAggregate) {

			Field field = op.getField();
			if (field == null) {
				beware = true;
			} else {

				// A very high cardinality DISTINCT or FIX aggregate is dropped entirely, and
				// beware is left as it was.
				if (getCardinalityComputer().isVeryHighCardinality(field)) {
					// we can not handle a very high cardinality field
					return;
				}

				if (getCardinalityComputer().isHighCardinality(field)) {
					// we will handle some preagg on a distinct but we will
					// never be able to maintain this index so only use it to
					// build reports
					beware = true;
				}
			}

			// A FIX aggregate with a field becomes a plain column and is never recorded as an
			// aggregate.
			if (isFixAggregate && field != null) {
				// fixes aggregates are our implementation of the MySQL group by
				// fix orders

				reqFields.addColumn(field);
				return;
			}
		}

		if (!op.isCachable()) {
			// don't try to handle non cachable aggregate
			return;
		}

		String source;
		if (op.getAggregateFunction() == AggregateOp.Funct.SUM_IF) {

			// add load the reference present int the condition.
			// this allow to take column present in agg condition only and not
			// in the select list
			StringBuilder sb = new StringBuilder();
			op.getSumIfAggregateSource(sb, new Tree.SourceGeneration(vtable.getName(), false, true));
			source = sb.toString();

			// Condition columns of SUM_IF go to vref so they are indexed even when absent from the
			// select list.
			op.getConditionReferences(vref);

		} else {
			source = op.getSource(vtable.getName(), false, true);
		}
		reqFields.getAggregates().put(new ReqFields.AggregateInfo(source, op), 1);
		return;
	}

	protected void checkAggregates(AbstractSQLPlan sql, List<RefTree> vref) {
		sql.getAggregates().entrySet().stream().forEach(e -> checkAggregate(e.getValue(), vref));
		if (createPreJoin) {
			// if some aggregates are on the foreign table but, we can not
			// preAggregate them, we still want the reference
			sql.getMultiSourceAggregates().entrySet().stream().forEach(e -> checkAggregate(e.getValue(), vref));
		}
	}

	/**
	 * take sample for all table to be prejoined.
	 */
	protected void setUpPreJoinSampling(String logPrefix) {
		if (!createPreJoin) {
			return;
		}

		for (GenericJoin j : proposal.getProposalsJoins()) {

			final VTable vt = j.getVTable().get();
			getCardinalityComputer().addSampling(vt, logPrefix);
		}
	}

	private static String buildJoinKey(String alias, String table) {
		return alias + "_" + table;
	}

	/**
	 * build prejoin part
	 */
	protected void setUpPreJoins(List<RefTree> vref, Map<String, Field> functions, final List<GenericJoin> joins, String logPrefix) {
		if (!createPreJoin) {
			return;
		}

		final Map<String, TableAlias> aliases = new HashMap<>();
		proposal.getProposalsJoins().stream().filter(j -> j.getAlias() != null).forEach(j -> {
			TableAlias alias = aliases.put(buildJoinKey(j.getAlias().getAlias(), j.getTableName()), j.getAlias());
		});

		for (GenericJoin j : proposal.getProposalsJoins()) {

			final VTable vt = j.getVTable().get();
			final ReqFields rf = new ReqFields(vt);
			final Set<Field> href = buildMap(vt.getName(), vref, true, j.getAlias(), aliases);

			Set<String> excludes = new HashSet<>();
			List<Field> highs = new ArrayList<>();
			setUpColums(rf, href, excludes, highs, functions);

			// TODO Handle high card for a second table
			rf.selectFields(getCardinalityComputer(), functions, !joins.isEmpty(), true);

			preJoinFields.put(j, rf);
		}
	}

	/**
	 * build reference list for a table
	 */
	private static Set<Field> buildMap(String tableName, List<RefTree> vreferences, boolean useAlias, TableAlias alias, Map<String, TableAlias> aliases) {
		Set<Field> map = new HashSet<>();

		vreferences.stream().filter((RefTree ref) -> {
			// filter on table name
			return filterRefTree(ref, tableName);
		}).forEachOrdered((ref) -> {
			if (useAlias) {
				// Aliases are looked up by the key "alias_table", for example "a_t". When the
				// reference has no alias or no match is found, the join's own alias is used.
				TableAlias t = ref.getTableAlias() != null ? aliases.get(buildJoinKey(ref.getTableAlias().getAlias(), ref.getTableName())) : null;
				final AliasField af = AliasField.createFrom(ref.getField(), t != null ? t : alias);
				map.add(af);
			} else {
				map.add(ref.getField());
			}
		});

		return map;
	}

	/**
	 * Check if a RefTree is referencing the given tableName
	 */
	protected static boolean filterRefTree(RefTree ref, String tableName) {
		// A reference through a view also matches the name of the view's underlying vtable.
		if (ref.getTableName().equals(tableName)) {
			return true;
		}
		if (ref.getVTable().isView()) {
			return tableName.equals(((View) ref.getVTable()).getVTable().getName());
		}
		return false;
	}

	protected void handleJoins(List<GenericJoin> joins, List<RefTree> vref, boolean lookForPrejoins) {
		// Without joins there is nothing to prejoin. Join keys need no collecting either.
		if (joins.isEmpty()) {
			createPreJoin = false;
			return;
		}

		boolean isExternal = vtable.isExternal();

		if (lookForPrejoins) {
			for (GenericJoin j : joins) {
				VTable joinTable = j.getVTable().orElse(null);

				// TODO check if we need to exclude here subQuery as now this
				// visitor work in all cases
				if (j.isSubQuery()) {
					createPreJoin = false;
					noOptimization = isExternal;
					break;
				}

				// DAA table can not be mixed with other type in request
				// TODO replace this check by a vfk check
				if (joinTable == null || joinTable.isExternal() != isExternal) {
					createPreJoin = false;
					break;
				}
				// avoid to prejoin non dimension table
				if (j.isCross() || (!joinTable.isDimensionTable() && !joinTable.isExternal())) {
					createPreJoin = false;
					break;
				} else {
					proposal.addJoin(j);
				}
			}
		} else {
			createPreJoin = false;
		}

		// avoid request on dimension part if not supported
		if (!createPreJoin) {
			proposal.clearJoins();
			// When prejoining is off, the join key columns become plain references so they are
			// kept in the main index.
			collectJoinKeys(joins, vref);
		}
	}

	private void collectJoinKeys(List<GenericJoin> joins, List<RefTree> vref) {
		for (GenericJoin j : joins) {
			if (j.getLeft() != null) {
				j.getLeft().getReferences(vref, null);
			}
			if (j.getRight() != null) {
				j.getRight().getReferences(vref, null);
			}
		}
	}

	protected boolean isMergeAllowedForHighCardinality(AbstractReq req) {
		// A high cardinality request only merges with another high cardinality one, and then only
		// when both have the same columns.
		if (isHigh != req.isHigh) {
			return false;
		}

		if (isHigh && req.isHigh) {
			return reqFields.sameColumns(req.reqFields);
		}
		return true;
	}

	protected boolean canMergeJoins(AbstractReq req) {

		List<GenericJoin> joins = proposal.getProposalsJoins();
		List<GenericJoin> rjoins = req.proposal.getProposalsJoins();

		// Sizes must be equal first. Otherwise a shorter list could match a subset of a longer
		// one.
		if (joins.size() != rjoins.size()) {
			return false;
		}

		// all joins of this request must have a corresponding join in the req
		// joins
		long diff = joins.stream().filter(j -> notFound(j, rjoins)).count();
		return (diff == 0);
	}

	protected boolean notFound(GenericJoin j, List<GenericJoin> rjoins) {
		// TODO ugly implem need to add some stream list under List<GenericJoin>
		// to get rid of theses mess.
		return rjoins.stream().filter(rj -> rj.match(j)).count() == 0;
	}

	protected void addHit(List<Field> rcols) {
		rcols.forEach(col -> {
			Integer hit = colHits.get(col.name);
			// Counts per column name, starting at 1 on the first hit.
			colHits.put(col.name, hit == null ? 1 : hit + 1);
		});
	}

	@Override
	public String toString() {
		// Uses a throwaway proposal so that logging does not fill the cached one, at the cost of a
		// full build on every call.
		ReqProposal tmp = new ReqProposal();
		tmp.buildProposal(this, reqFields, preJoinFields, colHits);
		return tmp.toString();
	}

	ExistingIndex isExisting(List<ExistingIndex> existing) {
		ensureProposalBuild();

		List<String> myFields = proposal.getSortedProposals();
		List<GenericJoin> joins = proposal.getProposalsJoins();

		// The first index in the list that matches wins. This request's own table is checked
		// before field equality and containment, and a match on fields also adopts that index's
		// name.
		for (ExistingIndex idx : existing) {

			// we totaly ignore this request, it is using already contained in
			// the table
			if ((table != null && table.getName().equals(idx.getName()))) {
				return idx;
			}

			if (idx.isEqual(myFields, joins)) {
				this.indexName = idx.getName();
				return idx;
			} else if (idx.contains(myFields, joins)) {
				this.indexName = idx.getName();
				return idx;
			}
		}

		return null;
	}

	protected long getApproximatedLineCountPerNode() {

		try {
			Request request = Master.get().createPrivilegedRequest("SELECT COUNT(*) FROM " + vtable.getQuotedFullName());
			List<Object[]> results = Master.get().executeFetchAndCleanRequest(request);

			// len result is sum vale/number of running node
			int nodes = Cluster.getInstance().getNodes().getRunningNodeCount();
			// Ceiling of the mean across running nodes: 10 rows on 3 nodes gives 4. Any failure,
			// including an unexpected result type, falls back to the in-memory node row count.
			return Math.round(Math.ceil((Long) results.get(0)[0] / (double) nodes));

		} catch (Exception e) {
			LOGGER.error("unable to get count(*) result for table (" + vtable.getFullName() + ")");
		}

		return vtable.getMemory().getNodeRowCount();
	}

	protected long getApproximatedIndexLineCountPerNode() {

		try {

			Request request = Master.get().createPrivilegedRequest("SHOW MEMORY ALL in " + vtable.getFullName());
			long total = 0L;
			List<Object[]> results = Master.get().executeFetchAndCleanRequest(request);
			for (Object[] result : results) {
				if (indexName.equals(result[INDEX_NAME_IDX])) {
					total += (long) result[INDEX_COUNT_IDX];
				}
			}

			// len result is sum vale/number of running node
			int nodes = Cluster.getInstance().getNodes().getRunningNodeCount();
			// Sums the row counts of every result row carrying this index name, then rounds rather
			// than taking the ceiling: 10 rows on 3 nodes gives 3.
			return Math.round(total / (double) nodes);

		} catch (Exception e) {
			LOGGER.error("unable to get index count line result for table (" + vtable.getFullName() + ")");
		}

		return table.getCount();
	}

	protected long getTotalLines(boolean isExistingIndex, String user) {
		if (isExistingIndex) {
			if (vtable.isExternal()) {
				Delegate d = new Delegate(vtable);
				long total = 0L;
				try {
					// If counting fails the total stays 0, and getCardinalityPercentage then
					// reports 0.0.
					total = d.countLines(user);
				} catch (Exception e) {
					LOGGER.error("Unable to count external table (" + vtable.getFullName() + ")", e);
				}
				return total;
			} else {
				return getApproximatedLineCountPerNode();
			}
		} else {
			// Without an index the cardinality comes from sampling, so it is compared against the
			// number of requested samples instead of real row counts.
			return getCardinalityComputer().getNumberOfRequestedSamples();
		}
	}

	class ColHit {
		private final Field field;
		private final boolean isWhere;
		private final String name;
		private final int hit;
		private final int card;

		public ColHit(Field fi, String tableName, boolean isValue) {

			this.field = fi;

			String tName = fi.isExpression() ? null : tableName;
			final AliasField afi = SafeCast.as(AliasField.class, fi);
			if (tName != null && afi != null && afi.getAlias() != null) {
				final String alias = afi.getAlias().getAlias();
				tName = "`" + alias + "`";

			}
			String fName = fi.isExpression() ? fi.calcTree.getSource(tableName, true, true) : "`" + fi.getName() + "`";

			Integer h = colHits.get(fi.name);
			this.hit = h != null ? h : 0;
			this.card = tableName == null ? AbstractReq.this.getCardinalityComputer().getCardinality(fi) : 0;
			this.isWhere = AbstractReq.this.reqFields.getWhereCols().contains(fi);

			// Yields for example `a`.`col`, or all(`a`.`col`) for a value. Expressions carry no
			// table prefix.
			String s = tName != null ? tName + "." + fName : fName;
			if (isValue) {
				this.name = String.format("all(%s)", s);
			} else {
				this.name = s;
			}

		}

		private String findAlias(String tName, Map<String, String> aliases) {
			List<String> list = aliases.entrySet().stream().filter(e -> e.getValue().equals(tName)).map(e -> e.getKey()).collect(Collectors.toList());
			return list.size() == 1 ? list.get(0) : null;
		}

		public Field getField() {
			return field;
		}

		public String getName() {
			return name;
		}

		public boolean isWhere() {
			return isWhere;
		}

		public int getHit() {
			return hit;
		}

		public int getCardinality() {
			return card;
		}

		@Override
		public int hashCode() {
			int hash = 5;
			hash = 89 * hash + Objects.hashCode(this.name);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ColHit other = (ColHit) obj;
			// Equality and hashing use only the rendered name, so two hits on different fields
			// with the same name are treated as one.
			if (!Objects.equals(this.name, other.name)) {
				return false;
			}
			return true;
		}

	}
}
