package io.lornelix.collection;

import io.lornelix.Dictionary;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the dictionary of each type. Option dico.implementation may name a class implementing
 * {@link Factory} (with a no-argument constructor) to build them instead; empty means the
 * built-in dictionaries.
 */
public final class DicoFactory {

  private static final Logger LOGGER = LogManager.getLogger(DicoFactory.class);

  /** Builder of the dictionaries. */
  public interface Factory {
    AbstractDico newDico(Dictionary.Type type);
  }

  private static final Factory DEFAULT = DicoFactory::newDefaultDico;

  private static volatile Factory factory = DEFAULT;

  private DicoFactory() {
  }

  public static AbstractDico newDico(Dictionary.Type type) {
    return factory.newDico(type);
  }

  static AbstractDico newDefaultDico(Dictionary.Type type) {
    switch (type) {
      case BYTE:
        return Dico.newDico();
      case BYTE_CD:
        return new CountDistinctDico();
      case INT_CD:
      case LONG_CD:
      case DOUBLE_CD:
      case TIMESTAMP_CD:
      case DATE_CD:
        return new NumberCountDistinctDico(type);
      default:
        return new NumberDico(type);
    }
  }

  /** The count distinct type that holds the words of type (FLOAT ones as DOUBLE_CD). */
  public static Dictionary.Type getCountDistinctType(Dictionary.Type type) {
    switch (type) {
      case INT:
      case INT_CD:
        return Dictionary.Type.INT_CD;
      case LONG:
      case LONG_CD:
        return Dictionary.Type.LONG_CD;
      case FLOAT:
      case DOUBLE:
      case DOUBLE_CD:
        return Dictionary.Type.DOUBLE_CD;
      case TIMESTAMP:
      case TIMESTAMP_CD:
        return Dictionary.Type.TIMESTAMP_CD;
      case DATE:
      case DATE_CD:
        return Dictionary.Type.DATE_CD;
      default:
        return Dictionary.Type.BYTE_CD;
    }
  }

  /**
   * Selects the implementation: a class name, or empty for the built-in one.
   *
   * @throws IllegalArgumentException when the class cannot be used
   */
  public static void setFactory(String implementation) {
    if (StringUtils.isBlank(implementation)) {
      factory = DEFAULT;
      return;
    }
    try {
      Class<?> clazz = Class.forName(implementation.trim());
      factory = (Factory) clazz.getDeclaredConstructor().newInstance();
      LOGGER.info("Dictionaries are built by " + implementation);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IllegalArgumentException("Unusable dictionary implementation " + implementation, e);
    }
  }
}
