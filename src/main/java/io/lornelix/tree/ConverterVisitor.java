/*
 * Defines one visit overload per node type, each default passing the node up to the overload of
 * its parent type by an explicit cast. A converter overrides just the kinds it can write and
 * receives the rest through a more general overload, ending at the single abstract visit(Tree).
 * Nodes call visitor.visit(this), so the overload is picked by the static type of this in
 * whichever node class declares that visit method.
 */
package io.lornelix.tree;

import io.lornelix.tree.func.Abs;
import io.lornelix.tree.func.Acos;
import io.lornelix.tree.func.Add_months;
import io.lornelix.tree.func.Asin;
import io.lornelix.tree.func.Atan;
import io.lornelix.tree.func.Ceil;
import io.lornelix.tree.func.Ceiling;
import io.lornelix.tree.func.Char_length;
import io.lornelix.tree.func.Coalesce;
import io.lornelix.tree.func.Concat;
import io.lornelix.tree.func.Concat_ws;
import io.lornelix.tree.func.Corr;
import io.lornelix.tree.func.Cos;
import io.lornelix.tree.func.Covar_pop;
import io.lornelix.tree.func.Covar_samp;
import io.lornelix.tree.func.Current_database;
import io.lornelix.tree.func.Current_date;
import io.lornelix.tree.func.Current_timestamp;
import io.lornelix.tree.func.Current_user;
import io.lornelix.tree.func.Date_add;
import io.lornelix.tree.func.Date_format;
import io.lornelix.tree.func.Date_sub;
import io.lornelix.tree.func.Date_trunc;
import io.lornelix.tree.func.Datediff;
import io.lornelix.tree.func.Day;
import io.lornelix.tree.func.Dayofmonth;
import io.lornelix.tree.func.Dayofweek;
import io.lornelix.tree.func.Dayofyear;
import io.lornelix.tree.func.Floor;
import io.lornelix.tree.func.From_unixtime;
import io.lornelix.tree.func.Hex;
import io.lornelix.tree.func.Host;
import io.lornelix.tree.func.Hour;
import io.lornelix.tree.func.If;
import io.lornelix.tree.func.In;
import io.lornelix.tree.func.Instr;
import io.lornelix.tree.func.Is_not_null;
import io.lornelix.tree.func.Is_null;
import io.lornelix.tree.func.Isnotnull;
import io.lornelix.tree.func.Isnull;
import io.lornelix.tree.func.Last_day;
import io.lornelix.tree.func.Length;
import io.lornelix.tree.func.Like;
import io.lornelix.tree.func.Ln;
import io.lornelix.tree.func.Locate;
import io.lornelix.tree.func.Log;
import io.lornelix.tree.func.Log10;
import io.lornelix.tree.func.Lpad;
import io.lornelix.tree.func.Minus;
import io.lornelix.tree.func.Minute;
import io.lornelix.tree.func.Month;
import io.lornelix.tree.func.Months_between;
import io.lornelix.tree.func.Next_day;
import io.lornelix.tree.func.Nvl;
import io.lornelix.tree.func.Percentile;
import io.lornelix.tree.func.Percentile_approx;
import io.lornelix.tree.func.Pmod;
import io.lornelix.tree.func.Pow;
import io.lornelix.tree.func.Power;
import io.lornelix.tree.func.Quarter;
import io.lornelix.tree.func.Rand;
import io.lornelix.tree.func.Random;
import io.lornelix.tree.func.Regexp_extract;
import io.lornelix.tree.func.Regexp_replace;
import io.lornelix.tree.func.Round;
import io.lornelix.tree.func.Rpad;
import io.lornelix.tree.func.Second;
import io.lornelix.tree.func.Sign;
import io.lornelix.tree.func.Sin;
import io.lornelix.tree.func.Split;
import io.lornelix.tree.func.Sqrt;
import io.lornelix.tree.func.Stddev_pop;
import io.lornelix.tree.func.Stddev_samp;
import io.lornelix.tree.func.Substring;
import io.lornelix.tree.func.Tan;
import io.lornelix.tree.func.To_date;
import io.lornelix.tree.func.Trunc;
import io.lornelix.tree.func.Unhex;
import io.lornelix.tree.func.Unix_timestamp;
import io.lornelix.tree.func.Var_pop;
import io.lornelix.tree.func.Var_samp;
import io.lornelix.tree.func.Weekofyear;
import io.lornelix.tree.func.Year;
import io.lornelix.tree.func.delegation.WindowFunctionTree;

/**
 * Visitor that writes a tree in the SQL of another database (jdbc/external converters). Each node
 * calls the visit method of its own type; a type a converter does not handle falls back to the
 * method of its parent type, up to visit(Tree). The result tells whether the node was handled.
 */
public interface ConverterVisitor {

    /**
     * The one abstract method and the end of every fallback chain; a converter must decide here
     * what to do with any node no earlier overload caught.
     */
    boolean visit(Tree tree);

    default boolean visit(OpTree tree) {
        // The cast picks the Tree overload at compile time; without it the call would bind to this
        // same method and recurse without end.
        return visit((Tree) tree);
    }

    /**
     * Functions reach here from their own overloads, so overriding this one catches every function
     * kind the converter does not handle one by one.
     */
    default boolean visit(FuncTree tree) {
        return visit((Tree) tree);
    }

    /**
     * Column references skip OpTree and FuncTree, going straight to the Tree overload.
     */
    default boolean visit(RefTree tree) {
        return visit((Tree) tree);
    }

    /**
     * Boolean operators pass through OpTree before Tree, so an OpTree handler also sees Between
     * and Exists when their own overloads are not overridden.
     */
    default boolean visit(OpBool tree) {
        return visit((OpTree) tree);
    }

    /**
     * ArithMinus, ArithMult, ArithPlus and ArithModulo have no overload of their own: they inherit
     * Arith.visit, whose this is an Arith, so they arrive here and a converter tells them apart by
     * getName.
     */
    default boolean visit(Arith tree) {
        return visit((OpTree) tree);
    }

    /**
     * ArithDiv overrides visit, so divisions and averages come here first and fall back to the
     * Arith overload.
     */
    default boolean visit(ArithDiv tree) {
        return visit((Arith) tree);
    }

    /**
     * Between overrides visit and arrives here with all three operands, then falls back through
     * OpBool.
     */
    default boolean visit(Between tree) {
        return visit((OpBool) tree);
    }

    default boolean visit(BoolAnds tree) {
        return visit((OpBool) tree);
    }

    /**
     * Exists arrives here; a handler reads its subquery through getSubQuery.
     */
    default boolean visit(Exists tree) {
        return visit((OpBool) tree);
    }

    /**
     * Casts, like aggregate operations below, go straight to OpTree and pass through neither
     * OpBool nor Arith.
     */
    default boolean visit(OpCast tree) {
        return visit((OpTree) tree);
    }

    /**
     * An AVG is built as an ArithDiv, so it reaches the ArithDiv overload rather than this one.
     */
    default boolean visit(AggregateOp tree) {
        return visit((OpTree) tree);
    }

    /**
     * Literal values skip OpTree and FuncTree and fall straight to visit(Tree).
     */
    default boolean visit(ValBoolean tree) {
        return visit((Tree) tree);
    }

    default boolean visit(ValInstant tree) {
        return visit((Tree) tree);
    }

    default boolean visit(ValNull tree) {
        return visit((Tree) tree);
    }

    default boolean visit(ValNum tree) {
        return visit((Tree) tree);
    }

    default boolean visit(ValStr tree) {
        return visit((Tree) tree);
    }

    /**
     * Window functions sit between the statistical aggregates and FuncTree: Corr, Covar_pop,
     * Percentile and the variance and deviation kinds come here before FuncTree.
     */
    default boolean visit(WindowFunctionTree tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Abs tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Acos tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Add_months tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Asin tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Atan tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Ceil tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Ceiling tree) {
        // Ceiling is handled as Ceil: a converter that writes Ceil also writes CEILING, unless it
        // overrides this overload.
        return visit((Ceil) tree);
    }

    default boolean visit(Char_length tree) {
        // Char_length falls back to Length, so both reach a Length handler.
        return visit((Length) tree);
    }

    /**
     * Coalesce goes straight to FuncTree, but Nvl passes through it on its way there.
     */
    default boolean visit(Coalesce tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Concat tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Concat_ws tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Corr tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Cos tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Covar_pop tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Covar_samp tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Current_database tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Current_date tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Current_timestamp tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Current_user tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Date_add tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Date_format tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Date_sub tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Date_trunc tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Datediff tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Day tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Dayofmonth tree) {
        // Dayofmonth falls back to Day, so one Day handler covers both names.
        return visit((Day) tree);
    }

    default boolean visit(Dayofweek tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Dayofyear tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Floor tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(From_unixtime tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Hex tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Host tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Hour tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(If tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(In tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Instr tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Is_not_null tree) {
        // Is_not_null falls back to Isnotnull, and Is_null below to Isnull, so each pair shares
        // one handler.
        return visit((Isnotnull) tree);
    }

    default boolean visit(Is_null tree) {
        return visit((Isnull) tree);
    }

    default boolean visit(Isnotnull tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Isnull tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Last_day tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Length tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Like tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Ln tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Locate tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Log tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Log10 tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Lpad tree) {
        return visit((FuncTree) tree);
    }

    /**
     * Minus is the function node, not the ArithMinus operator, which reaches the Arith overload.
     */
    default boolean visit(Minus tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Minute tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Month tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Months_between tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Next_day tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Nvl tree) {
        // Nvl falls back to Coalesce, so a converter that writes Coalesce also writes NVL through
        // it.
        return visit((Coalesce) tree);
    }

    default boolean visit(Percentile tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Percentile_approx tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Pmod tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Pow tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Power tree) {
        // Power falls back to Pow, and Random below to Rand, so the second spelling needs no
        // handler of its own.
        return visit((Pow) tree);
    }

    default boolean visit(Quarter tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Rand tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Random tree) {
        return visit((Rand) tree);
    }

    default boolean visit(Regexp_extract tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Regexp_replace tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Round tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Rpad tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Second tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Sign tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Sin tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Split tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Sqrt tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Stddev_pop tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Stddev_samp tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Substring tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Tan tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(To_date tree) {
        return visit((FuncTree) tree);
    }

    // not Date_trunc's: the operands are in the other order
    default boolean visit(Trunc tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Unhex tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Unix_timestamp tree) {
        return visit((FuncTree) tree);
    }

    /**
     * Var_pop and Var_samp, like the deviation and covariance kinds, fall back to
     * WindowFunctionTree, not to FuncTree directly.
     */
    default boolean visit(Var_pop tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Var_samp tree) {
        return visit((WindowFunctionTree) tree);
    }

    default boolean visit(Weekofyear tree) {
        return visit((FuncTree) tree);
    }

    default boolean visit(Year tree) {
        return visit((FuncTree) tree);
    }
}
