package com.lanvotro.standalone.coverage;

/** 
 * Names related to the coverage system.
 */
public interface ProbeNames {

  /**
   * Name of the coverage field.
   */
  String COVERAGE_FIELD = "$lanvotro_cvg";

  /** JVM IL for the coverage array. */
  String INT_ARRAY_TYPE = "[I";

  /**
   * Name of the increment field.
   */
  String INCREMENT_FIELD = "$lanvotro_inc";
  
  /**
   * Signature of the method used to get the coverage array.
   */
  String GET_ARRAY_SIGNATURE = "()" + INT_ARRAY_TYPE;

  /**
   * Prefix for synthetic names.
   */
  String SYNTHETIC_PREFIX = "catTwoSynth$";

  /** Name of coverage manager. */
  String MANAGER_CLASS = 
    "com/lanvotro/standalone/coverage/CoverageManager";

  /** Name of the method used to register data with the coverage manager. */
  String REGISTER_METHOD = "registerClass";

  /** Signature of the method used to register data with the coverage manager. */
  String REGISTER_SIGNATURE = "(Ljava/lang/String;I)" + INT_ARRAY_TYPE;

  /**
   * Name of the increment method.
   */
  String INCREMENT_METHOD = "increment";

  /**
   * Signature of the increment method.
   */
  String INCREMENT_SIGNATURE = "(" + INT_ARRAY_TYPE + "I)V";

  /**
   * Name of the master coverage file.
   */
  String MASTER_FILE_NAME = "-master-.acov";
}
