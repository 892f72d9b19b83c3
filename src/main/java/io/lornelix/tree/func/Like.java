/*
 * Matches the first argument's text against a SQL LIKE pattern and returns 1 or 0, or
 * Long.MIN_VALUE when the text is null. The pattern either comes fixed through the constructor and
 * is compiled once, or comes from a second argument and is compiled again for every row. Each
 * pattern is quoted first so that regex characters match literally. Then '%' and '_' are cut out
 * of the quoting as ".*" and ".".
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncTree;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;

import java.util.regex.Pattern;

public class Like extends FuncTree
{
  private Pattern pattern;
  private String spattern;

  public Like() {
  }

  /**
   * Set the pattern; '%' is matched as any sequence of characters, '_' as any one character
   * @param str the pattern
   */
  public Like(Str str)
  {
    if (str != null) {
      spattern = str.toString();
      // Only '%' and '_' are translated, other characters match themselves. DOTALL lets ".*" span newlines.
      pattern = Pattern.compile(Pattern.quote(spattern).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.DOTALL);
    }
  }
  
  @Override
  public AnalyserFunctionHint getFunctionHint()
  {
  	return AnalyserFunctionHint.LOW_CARDINALITY;
  }
  
  @Override
  public AnalyserFunctionCostHint getFunctionCostHint()
  {
  	return AnalyserFunctionCostHint.COSTLY;
  }

  public String getPattern()
  {
    return spattern;
  }

  @Override
  public SQL.Type getType() { return SQL.Type.LONG; }

  @Override
  public long evalLong(Line line)
  {
    Pattern pat = pattern;
    
    Str str = ops[0].evalStr(line);   
    if (Constants.isNullValue(str)) {
      return Long.MIN_VALUE; 
    }

    if (ops.length > 1) {
      String regexpFromField = Pattern.quote(ops[1].evalStr(line).toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
      pat = Pattern.compile(regexpFromField, Pattern.DOTALL);
    }

    // matches() requires the whole text to fit, so 'ab%' accepts "abc" but not "xabc".
    return pat.matcher(str.toString()).matches() ? 1 : 0;
  }

  @Override
  public void getSource(StringBuilder sb, Tree.SourceGeneration generation)
  {
    sb.append('(');
    ops[0].getSource(sb, generation);
    sb.append(" LIKE ");
    if (ops.length > 1){
      ops[1].getSource(sb, generation);
    } else {
      sb.append("'" + spattern + "'");
    }
    sb.append(")");
  }

  @Override
  public void visit(ConverterVisitor visitor) {
  	visitor.visit(this);
  }
}
