/*
 * Checks how MethodContainer looks up a declared method, either on an object or on a class. Target
 * mixes a unique method, an overloaded pair and a static method with an instance overload, so that
 * each lookup rule is tested.
 */
package com.github.dormevel.reflection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class MethodContainerTest {

    static class Target {
        void once() {
        }

        void twice() {
        }

        void twice(int i) {
        }

        static void shared() {
        }

        void shared(int i) {
        }
    }

    @Test
    public void findsAMethodByNameOrSignature() throws Exception {
        Target target = new Target();
        // A unique name is enough, and the object is kept as the receiver for the call.
        MethodContainer byName = new MethodContainer(target, "once");
        assertEquals(Target.class.getDeclaredMethod("once"), byName.getMethod());
        assertSame(target, byName.getInvokeFrom());
        assertEquals(Target.class.getDeclaredMethod("twice", int.class),
                new MethodContainer(target, "twice", int.class).getMethod());
        // twice has two overloads, so the name alone is ambiguous and the lookup throws, as it
        // does for a name that does not exist.
        assertThrows(RuntimeException.class, () -> new MethodContainer(target, "twice"));
        assertThrows(RuntimeException.class, () -> new MethodContainer(target, "none"));
    }

    @Test
    public void theClassFormFindsOnlyStaticMethods() throws Exception {
        // shared has two overloads, yet the name alone succeeds here, which shows that the class
        // form ignores instance methods before checking for ambiguity. A static call needs no
        // receiver, so getInvokeFrom is null.
        MethodContainer shared = new MethodContainer(Target.class, "shared");
        assertEquals(Target.class.getDeclaredMethod("shared"), shared.getMethod());
        assertNull(shared.getInvokeFrom());
        // shared(int) and once are instance methods, so the class form refuses them.
        assertThrows(RuntimeException.class, () -> new MethodContainer(Target.class, "shared", int.class));
        assertThrows(RuntimeException.class, () -> new MethodContainer(Target.class, "once"));
    }
}
