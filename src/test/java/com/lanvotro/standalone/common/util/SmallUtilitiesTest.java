/*
 * Exercises small utilities in turn: mapping test class names to the classes they test, the
 * per-thread stack of context class loaders and its clear listeners, NamedMap recording and
 * parsing, the MultiMap, UniqueList, UniqueNames, EmptySet and IdentityWeakMap collections, and
 * the ratio, label and count-mismatch formatters. Several of these keep static state, so the tests
 * reset or pop what they change.
 */
package com.lanvotro.standalone.common.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.lanvotro.standalone.common.diagnostics.Reporter;

import junit.framework.TestCase;

/** Class-name resolution, context loaders, named maps and the small collections. */
public class SmallUtilitiesTest extends TestCase {

    public void testResolveTestClassToClassUnderTest() {
        Set known = new HashSet(Arrays.asList(new String[] {
            "com.foo.Bar", "com.foo.Outer$Inner", "foo.Baz", "com.foo.Qux" }));
        ClassNameResolver resolver = new ClassNameResolver(known);
        // The resolver strips a "Test" suffix and keeps only names present in the known set;
        // "Outer_InnerTest" maps to the nested name "Outer$Inner".
        assertEquals("com.foo.Bar", resolver.resolve("com.foo.BarTest"));
        assertEquals("com.foo.Outer$Inner", resolver.resolve("com.foo.Outer_InnerTest"));
        // A "test" package segment is dropped and a "Tests" suffix is stripped too, giving
        // com.foo.Bar.
        assertEquals("com.foo.Bar", resolver.resolve("com.foo.test.BarTests"));
        assertEquals("foo.Baz", resolver.resolve("test.foo.BazTest"));
        // A "Test" prefix is also recognised: "TestQux" resolves to Qux.
        assertEquals("com.foo.Qux", resolver.resolve("com.foo.TestQux"));
        // null comes back when no candidate is in the known set.
        assertNull(resolver.resolve("com.foo.NothingTest"));
        // Applying the first pattern to "BarTest" captures just "Bar".
        assertEquals(Arrays.asList(new String[] { "Bar" }), ClassNameResolver.matchAll("BarTest", ClassNameResolver.patterns[0]));
    }

    public void testContextLoaderStackClearsCaches() {
        // A one-element array lets the anonymous listener change a count that the test method can
        // read.
        final int[] cleared = new int[1];
        ContextClassLoaders.addListener(new Clearable() {
            public void clear() {
                cleared[0]++;
            }
        });
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = new URLClassLoader(new URL[0], before);
        ContextClassLoaders.pushCurrentLoader(loader);
        assertSame(loader, ContextClassLoaders.currentLoader());
        assertSame(loader, Thread.currentThread().getContextClassLoader());
        assertSame(loader, ContextClassLoaders.popCurrentLoader());
        assertSame(before, Thread.currentThread().getContextClassLoader());
        // The listener fired once on the push and once on the pop, which gives 2.
        assertEquals(2, cleared[0]);
        // Popping with nothing pushed returns null instead of throwing.
        assertNull(ContextClassLoaders.popCurrentLoader());
    }

    public void testContextLoaderStacksLetFinishedThreadsGo() throws Exception {
        // This thread is never started; after its loader entry is made, pushed and popped,
        // dropping the last strong reference must let it be collected, so the per-thread table
        // must not hold threads strongly.
        Thread thread = new Thread();
        ContextClassLoaders.loaderFor(thread);
        ContextClassLoaders.pushLoader(thread, new URLClassLoader(new URL[0]));
        ContextClassLoaders.popLoader(thread);
        WeakReference ref = new WeakReference(thread);
        thread = null;
        // Up to 50 collections, 20 ms apart, give the collector about a second.
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }

    public void testNamedMapRecordsReportsAndParsesBack() {
        NamedMap.record(new NamedOption("dropped"), "x");
        NamedMap.begin("run", null);
        NamedMap.record(new NamedOption("mode"), "fast;=x");
        NamedMap.recordNumber(new NamedOption("count"), 3);
        NamedMap.report();
        // The text form is name[key=value;...]; toString rebuilds it exactly, including an empty
        // value and empty brackets.
        NamedMap parsed = NamedMap.parse("run[mode=fast__x;count=3]");
        assertEquals("run", parsed.name);
        assertEquals("fast__x", parsed.get("mode"));
        assertEquals("3", parsed.get("count"));
        assertEquals("run[mode=fast__x;count=3]", parsed.toString());
        assertEquals("run[mode=;count=3]", NamedMap.parse("run[mode=;count=3]").toString());
        assertEquals("run[]", NamedMap.parse("run[]").toString());
        // report registered a diagnostic under "NamedMap.count"; reset then clears NamedMap's
        // static state so later tests start empty.
        assertNotNull(Reporter.of("NamedMap.count").getDiagnostic());
        NamedMap.reset();
    }

    public void testCollections() {
        MultiMap map = new MultiMap();
        map.put("a", "1");
        map.put("a", "2");
        map.put("b", "1");
        // totalSize counts values across keys: a holds 1 and 2, b holds 1, which gives 3.
        assertEquals(3, map.totalSize());
        assertEquals(new HashSet(Arrays.asList(new String[] { "a", "b" })), map.keysContaining("1"));
        assertFalse(map.containsEntry("b", "1"));
        try {
            // The shared EMPTY instance rejects changes.
            MultiMap.EMPTY.put("k", "v");
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        UniqueList list = new UniqueList();
        list.add("x");
        // The duplicate "x" is dropped and insertion order is kept.
        list.addAll(Arrays.asList(new String[] { "x", "y" }));
        assertEquals(Arrays.asList(new String[] { "x", "y" }), list);

        Set taken = new HashSet(Arrays.asList(new String[] { "Foo", "Foo_2" }));
        // "Foo" and "Foo_2" are taken, so the first free numbered name is "Foo_3"; "Bar" is free
        // and is returned bare.
        assertEquals("Foo_3", new UniqueNames(taken).uniqueName("Foo{}", "_#", ""));
        assertEquals("Bar", new UniqueNames(taken).uniqueName("Bar{}", "_#", ""));

        assertFalse(new EmptySet().iterator().hasNext());

        IdentityWeakMap weak = new IdentityWeakMap();
        // k1 and k2 are equal strings but separate objects, so identity keying stores them as two
        // entries.
        String k1 = new String("k");
        String k2 = new String("k");
        weak.put(k1, "one");
        weak.put(k2, "two");
        assertEquals("one", weak.get(k1));
        assertEquals("one", weak.remove(k1));
        assertNull(weak.get(k1));
        assertEquals("two", weak.get(k2));
    }

    public void testIdentityWeakMapKeepsCollidingKeysApartAndForgetsRemovedKeys() throws Exception {
        Map byHash = new HashMap();
        Object first = null;
        Object second = null;
        // Creates objects until one shares its identity hash code with an earlier one; HashMap.put
        // returns that earlier object as first and the new one becomes second.
        while (second == null) {
            Object key = new Object();
            first = byHash.put(Integer.valueOf(System.identityHashCode(key)), key);
            second = first == null ? null : key;
        }
        IdentityWeakMap weak = new IdentityWeakMap();
        weak.put(first, "first");
        weak.put(second, "second");
        assertEquals("first", weak.get(first));
        assertEquals("second", weak.get(second));
        // The two colliding keys stay separate entries.
        assertEquals(2, weak.size());

        Object key = new Object();
        for (int i = 0; i < 3; i++) {
            weak.put(key, "v");
            weak.remove(key);
        }
        // Reads the private keysByRef map by reflection; after three put/remove cycles on a third
        // key it must still hold only the two colliding keys.
        Field keysByRef = IdentityWeakMap.class.getDeclaredField("keysByRef");
        keysByRef.setAccessible(true);
        assertEquals(2, ((Map) keysByRef.get(weak)).size());
    }

    public void testFormattersAndMessages() {
        // A ratio of 1 to 4 prints as "1/4", and the percent value is 25.0.
        assertEquals("1/4", new RatioFormatter("0").formatRatio(1, 4));
        assertEquals(25.0, RatioFormatter.percent(1, 4), 0);
        // With width 30 and indent 10, "-x N" is padded to 10 columns and followed by "alpha beta
        // gamma " (27 columns). Adding "delta" would reach 32, so it wraps onto a line indented by
        // 10 spaces.
        String text = new LabelFormatter(30, 10).format("-x", "N", "alpha beta gamma delta epsilon");
        String[] lines = text.split(SystemInfo.lineSeparator);
        assertEquals("-x N      alpha beta gamma ", lines[0]);
        assertEquals("          delta epsilon", lines[1]);
        // With arguments 1, 2, 3 and "a b", the message reports a limit of at most 2 arguments and
        // lists the arguments found.
        assertEquals("Error: expected at most 2 arguments. Found arguments: a b",
                DiagnosticException.createCountMismatch(1, 2, 3, "a b").getMessage());
    }
}
