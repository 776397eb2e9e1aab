/*
 * Declares the shared name strings under which diagnostics are recorded and looked up, as
 * implicitly public static final constants. CoverageMerger keeps its own literal copies of many of
 * these values, so changing a value here without changing it there stops that name from being
 * merged. Names such as coverage.agitation, coverage.premock and the memory entries other than
 * memory.ooms are not among the names CoverageMerger merges.
 */
package com.lanvotro.standalone.common.diagnostics;

/**
 * Data keys for diagnostic data collection.
 */
public interface DiagnosticKeys {
    /**
     * The constant name and its string value differ, so lookups must go through the value.
     */
    String TOOL_VERSION = "lanvotro.version";
    String AGITATABLE_METHODS = "agitatable.methods";
    String AGITATED_CLASSES = "agitated.classes";
    String CLASSPATH_TOOL = "classpath.lanvotro"; 
    String CLASSPATH_USER = "classpath.user"; 
    String CLASSPATH_EXPERT = "classpath.expert"; 
    String CLASSPATH_EXTENSION = "classpath.extension"; 
    String CLASSPATH_LIBRARY = "classpath.library";
    String CLASS_CREATION = "class.creation";
    String CLASS_DEF_NOT_FOUND = "class.def.not.found";
    String CLASS_NOT_FOUND = "class.not.found";
    String CLINIT_ERROR = "clinit.error";
    String COMPLEXITY = "complexity";
    String CONFIG_PATH = "config.path";
    String COVERAGE_AGITATION = "coverage.agitation";
    String COVERAGE_FINAL = "coverage.final";
    String COVERAGE_AGGRESSIVE = "coverage.aggressive";
    String COVERAGE_PREMOCK = "coverage.premock";
    String COVERAGE_NORMAL = "coverage.normal";
    String COVERAGE_TESTGEN = "coverage.testgen";
    String CUT_CLINIT_ERROR = "cut.clinit.error";
    String HELPERS_CONCRETE_MOCK = "helpers.concrete.mock";
    String HELPERS_MUTABLE_STATIC = "helpers.mutable.static";
    String HELPERS_THROWN_EXCEPTION = "helpers.thrown.exception";
    String HELPERS_UNUSED_CLASSES = "helpers.unused.classes";
    String HELPERS_UNUSED_INTERNAL_CLASSES = "helpers.unused.internal.classes";
    String HELPERS_UNUSED_METHODS = "helpers.unused.methods";
    String HELPERS_UNRECOGNIZED_METHODS = "helpers.unrecognized.methods";
    String HELPERS_USED_CLASSES = "helpers.used.classes";
    String HELPERS_USED_MOTHERS = "helpers.used.mothers";
    String HELPERS_USED_OBSERVERS = "helpers.used.observers";
    String HELPERS_USED_INVARIANTS = "helpers.used.invariants";
    String JAVA_VERSION = "java.version";
    String JAVA_VENDOR = "java.vendor";
    String LOG_SEVERE_ERROR = "log.severe.error";
    String LOG_USER = "log.user";
    String MEMORY_AVAILABLE = "memory.available";
    String MEMORY_FREE = "memory.free";
    String MEMORY_MAX = "memory.max";
    String MEMORY_OOMS = "memory.ooms";
    String MEMORY_TOTAL = "memory.total";
    String MEMORY_USED = "memory.used";
    String COMPILE_AND_RUN_COVERAGE_FAILURE = "compile.and.run.coverage.failure";
    String MISSING_LINE_NUMBERS = "missing.line.numbers";
    String MISSING_LOCAL_VARIABLES = "missing.local.variables";
    String MISSING_REPORT = "missing.report";
    String MISSING_SOURCE_NAME = "missing.source.name";
    String MOCKINGBIRD_RATIO = "mockingbird.ratio";
    /**
     * Derived by concatenation, giving "mockingbird.ratio.total".
     */
    String MOCKINGBIRD_RATIO_TOTAL = MOCKINGBIRD_RATIO + ".total";
    String MOCKITATOR_EXCEPTION = "mockitator.exception";
    String MOCKS_USED = "mocks.used";
    String MOCKS_UNUSED = "mocks.unused";
    String OS_NAME = "os.name";
    String OS_VERSION = "os.version";
    /**
     * A prefix with a trailing dot, meant to have a name appended; it differs from TIMING_PREFIX,
     * so the two build separate name families.
     */
    String TIMER_PREFIX = "timer.";
    String PROJECT_NAME = "project.name";
    String CLASS_PROXIMITY = "class.proximity";
    String SECURITY_VIOLATIONS = "security.violations";
    String TARGET_CLASS_NAME = "target.class.name";
    String TEST_CLASSES_GENERATED = "test.classes.generated";
    String TEST_CREATED = "test.created";
    String TEST_FAILING = "test.failing";
    String THREAD_COUNT_FINAL = "thread.count.final";
    String THREAD_COUNT_INITIAL = "thread.count.initial";
    String THREAD_INLINED = "thread.inlined";
    String THREAD_KILLED = "thread.killed";

    /**
     * Prefix for a second name family, distinct from TIMER_PREFIX, so names built from one never
     * collide with the other.
     */
    String TIMING_PREFIX = "timing.";

    String USER_DIR = "user.dir";
    String VERSION_MISMATCH = "version.mismatch";
    String JAVA_VMARGS = "java.vmargs";
}
