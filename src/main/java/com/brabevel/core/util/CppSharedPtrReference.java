package com.brabevel.core.util;

import com.brabevel.core.nativecore.wrappers.Plog;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@link PhantomReference} to a {@link CppSharedPtr} that facilitates garbage collection of the C++ native pointer.
 */
class CppSharedPtrReference extends PhantomReference {

    static {
        // The native library must be loaded before the cleaner thread can call deleteCppPtr0; this
        // runs once, when the class is first loaded.
        System.loadLibrary("multiplatform");
        new Thread(Cleaner::runCleanupLoop).start();
    }

    private static final ReferenceQueue referenceQueue = new ReferenceQueue();
    /**
     * A PhantomReference that is itself garbage collected is never enqueued, so this set keeps
     * each one reachable until its native pointer is deleted.
     */
    private static final Set references = Collections.newSetFromMap(new ConcurrentHashMap()); //just so the CppSharedPtrReference objects
    private final long cppPointer;                                                            //are not garbage collected

    /**
     * Takes enqueued references from the {@link ReferenceQueue} on a single Thread and deletes
     * the C++ object each one points to.
     */
    abstract static class Cleaner {
        private static final AtomicBoolean stopped = new AtomicBoolean(false);

        /**
         * Deletes a shared C++ pointer given its address.
         * @param cppPtr the C++ address of the native object
         */
        private static native void deleteCppPtr0(long cppPtr);

        static void runCleanupLoop() {
            while (!stopped.get()) {
                try {
                    // Blocks until the garbage collector enqueues a reference whose CppSharedPtr
                    // is no longer reachable.
                    CppSharedPtrReference ref = (CppSharedPtrReference) referenceQueue.remove();
                    deleteCppPtr0(ref.cppPointer);
                    // Dropping it after the delete lets the reference object itself be collected.
                    references.remove(ref); //it's ok to remove to reference here because it's not being referred anywhere
                } catch (InterruptedException e) {
                    Plog.e(e.getMessage());
                }
            }
        }
    }

    /**
     * Each call causes exactly one deleteCppPtr0 for this pointer once the referent becomes
     * unreachable.
     */
    static void register(final CppSharedPtr referent, final long cppPointer) {
        references.add(new CppSharedPtrReference(referent, cppPointer));
    }

    private CppSharedPtrReference(CppSharedPtr referent, final long cppPointer) {
        super(referent, referenceQueue);
        this.cppPointer = cppPointer;
    }
}
