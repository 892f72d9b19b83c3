package io.lornelix.jdbc.external;

import io.lornelix.collection.Constants;
import io.lornelix.tree.Tree;
import io.lornelix.tree.ValStr;
import io.lornelix.tree.func.Date_format;
import io.lornelix.util.TimestampParser;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

/**
 * Computes date_format here, with Java's SimpleDateFormat (whose patterns date_format takes), when
 * both the date and the pattern are constants: the result goes to the converter as a string
 * literal and the external database has nothing to format.
 */
public class SimpleDateFormatConverter {

  private final AbstractConverter converter;

  public SimpleDateFormatConverter(final AbstractConverter converter) {
    this.converter = converter;
  }

  /**
   * @return true when the literal was written, false when the database must format the date
   */
  public boolean convert(final Date_format t) {
    final Tree[] ops = t.getOperands();
    if (ops.length < 2 || ops[0] == null || ops[1] == null || !ops[0].isConstant() || !ops[1].isConstant()) {
      return false;
    }
    final String value = ops[0].evalStr(null).toString();
    final String pattern = ops[1].evalStr(null).toString();
    if (Constants.isNullValue(value) || Constants.isNullValue(pattern)) {
      return false;
    }
    final ZonedDateTime date = TimestampParser.turnToTimestamp(value, false);
    if (date == null) {
      return false;
    }
    final SimpleDateFormat format;
    try {
      format = new SimpleDateFormat(pattern);
    } catch (IllegalArgumentException e) {
      return false;
    }
    format.setTimeZone(TimeZone.getTimeZone(date.getZone()));
    new ValStr(format.format(Date.from(date.toInstant()))).visit(converter);
    return true;
  }
}
