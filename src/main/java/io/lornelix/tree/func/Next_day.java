/*
 * Finds the first date strictly after a timestamp that falls on a requested weekday, working in
 * Constants.DEFAULT_ZONE. compute does the work, and the two evaluators wrap it, turning a null
 * result or any exception into the string or instant null value. The weekday argument is either a
 * number, 1 for Monday through 7 for Sunday, or a name. The DayOfWeek enum matches a name in its
 * two-letter, three-letter or full form.
 */
package io.lornelix.tree.func;

import io.lornelix.admin.AnalyserFunctionCostHint;
import io.lornelix.admin.AnalyserFunctionHint;
import io.lornelix.collection.Constants;
import io.lornelix.collection.Str;
import io.lornelix.tree.ConverterVisitor;
import io.lornelix.tree.FuncDate;
import io.lornelix.tree.Line;
import io.lornelix.tree.SQL;
import io.lornelix.tree.Tree;
import io.lornelix.util.TimestampParser;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

public class Next_day extends FuncDate
{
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
  
  @Override
  public SQL.Type getType() { return SQL.Type.STRING; }

  private ZonedDateTime compute(Line line)
  {
    Instant i = ops[0].evalTimestamp(line);
    if (Constants.isNullValue(i)) {
      return null;
    }
    ZonedDateTime zdt = i.atZone(Constants.DEFAULT_ZONE);
    
    // A non-string argument is cast to int and used as the weekday number as it stands.
    int dayOfWeek = -1;
    if (ops[1].getType() != SQL.Type.STRING) {
     dayOfWeek = (int) ops[1].evalLong(line);
    } else {
      String sdayOfWeek = ops[1].evalStr(line).toString();
      dayOfWeek = getIntDayOfWeek(sdayOfWeek);
      if (dayOfWeek == -1) {
        return null;
      }
    }
    
    int currDayOfWeek = zdt.get(ChronoField.DAY_OF_WEEK);
    
    int daysToAdd;
    // From Wednesday (3) to Friday (5) adds 2 days; from Friday to Wednesday adds 7-5+3 = 5; the
    // same weekday adds a full 7, so the result never falls on the input day.
    if (currDayOfWeek < dayOfWeek) {
      daysToAdd = dayOfWeek - currDayOfWeek;
    } else {
      daysToAdd = 7-currDayOfWeek+dayOfWeek;
    }
    
    // Days are added to the zoned value, so the local time of day is kept across offset changes.
    return zdt.plus(daysToAdd, ChronoUnit.DAYS);
  }

  @Override
  public Str evalStr(Line line)
  {
    try {
      ZonedDateTime newDate = compute(line);   
      if (newDate == null) {
        return Constants.NULL_STR;
      }
      return new Str(TimestampParser.DATE_FMT.format(newDate));
    } catch (Exception e) {
      return Constants.NULL_STR;
    }
  }

  @Override
  public Instant evalTimestamp(Line line)
  {
    try {
      ZonedDateTime newDate = compute(line);
      
      if (newDate == null) {
        return Constants.NULL_INSTANT;
      }      
      return newDate.toInstant();
    } catch (Exception e) {
      return Constants.NULL_INSTANT;
    }
  }

  @Override
  public void getSource(StringBuilder sb, Tree.SourceGeneration generation)
  {
    sb.append(getName());
    sb.append('(');
    ops[0].getSource(sb, generation);
    sb.append(',');
    // The weekday is printed lower-cased, which still matches because the name comparison ignores
    // case.
    ops[1].getSourceLowerCase(sb, generation.getFromtableName());
    sb.append(')');
  }

  /**
   * Get the int for DayOfWeek
   * @param dayOfWeek String DOW short/long
   * @return An int value representing DayOfWeek (1-mon, 2-tue ... 7-sun), -1 if unknown
   */
  public static int getIntDayOfWeek(String dayOfWeek)
  {
    DayOfWeek dow = getDayOfWeek(dayOfWeek);
    // Converts through java.time, whose getValue numbers Monday 1 to Sunday 7, so "tue" gives 2.
    return dow!=null?dow.getDayoFWeek().getValue():-1;
  }

  /**
   * Get the string for DayOfWeek
   * @param dayOfWeek String DOW short/long
   * @return A String value representing DayOfWeek (SUNDAY, MONDAY, etc.), null if unknown
   */
  public static String getStringDayOfWeek(String dayOfWeek)
  {
    DayOfWeek dow = getDayOfWeek(dayOfWeek);
    return dow!=null?dow.getFullName():null;
  }
  
  private static DayOfWeek getDayOfWeek(String dayOfWeek)
  {
    if (dayOfWeek == null) {
      return null;
    }
    // The first constant whose chosen form equals the text wins; "Thurs" matches none and gives
    // null.
    for (DayOfWeek dow : DayOfWeek.values()) {
      if (dow.matches(dayOfWeek)) return dow;
    }
    return null;
  }

  public enum DayOfWeek {

    MON("MO", "MON", "MONDAY",java.time.DayOfWeek.MONDAY),
    TUE("TU", "TUE", "TUESDAY",java.time.DayOfWeek.TUESDAY),
    WED("WE", "WED", "WEDNESDAY", java.time.DayOfWeek.WEDNESDAY),
    THU("TH", "THU", "THURSDAY", java.time.DayOfWeek.THURSDAY),
    FRI("FR", "FRI", "FRIDAY" , java.time.DayOfWeek.FRIDAY),
    SAT("SA", "SAT", "SATURDAY", java.time.DayOfWeek.SATURDAY),
    SUN("SU", "SUN", "SUNDAY" , java.time.DayOfWeek.SUNDAY);

    private final String name2;
    private final String name3;
    private final String fullName;
    private final java.time.DayOfWeek dow;

    DayOfWeek(String name2, String name3, String fullName, java.time.DayOfWeek dow)
    {
      this.name2 = name2;
      this.name3 = name3;
      this.fullName = fullName;
      this.dow = dow;
    }
    
    public String getFullName() {
      return fullName;
    }
    
    public java.time.DayOfWeek getDayoFWeek() {
      return dow;
    }

    /**
     * The text's length picks the form to compare: "tu" checks the two-letter form, "TUE" the
     * three-letter one, and any other length the full name, so "TUES" never matches. The text must
     * not be null, which getDayOfWeek checks first.
     */
    public boolean matches(String dayOfWeek)
    {
      if (dayOfWeek.length() == 2) {
        return name2.equalsIgnoreCase(dayOfWeek);
      } else if (dayOfWeek.length() == 3) {
        return name3.equalsIgnoreCase(dayOfWeek);
      } else {
        return fullName.equalsIgnoreCase(dayOfWeek);
      }
    }
  }

  @Override
  public void visit(ConverterVisitor visitor) {
  	visitor.visit(this);
  }
}
