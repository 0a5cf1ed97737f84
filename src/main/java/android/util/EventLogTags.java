/*
 * Provides event-log tag lookups by name or by numeric tag, where each constructor and public
 * method forwards through a lazily linked call site instead of calling its private body directly.
 * For the constructors and the two get methods, a forwarding helper reads its cached Linkage slot.
 * On first use it builds that slot from an InvokeDynamicSupport bootstrap, a name, a site
 * MethodType and a findSpecial handle to the private $$robo$$ body, then calls the site's target
 * with invokeExact. Before forwarding, both constructors fill __robo_data__ through a separate
 * "initializing" site. As shown, the private bodies are empty and both get bodies return null, so
 * what a call does depends on the target the bootstrap supplies.
 */
package android.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@Deprecated
public class EventLogTags implements ShadowedObject {
    /**
     * Per-instance data returned by the "initializing" call site; $$robo$init sets it only while
     * it is null, and $$robo$getData reads it back.
     */
    public transient Object __robo_data__;

    /**
     * Empty body bound by slot 2's findSpecial handle; the lookup needs this exact name and the
     * ()void type from noArgHandleType.
     */
    private void $$robo$$android_util_EventLogTags$__constructor__() throws IOException {
    }

    private void $$robo$$android_util_EventLogTags$__constructor__(BufferedReader reader) throws IOException {
    }

    /**
     * Body bound by getByNameHandle; as shown it returns null for any name.
     */
    private final Description $$robo$$android_util_EventLogTags$get(String name) {
        return null;
    }

    /**
     * Body bound by getByTagHandle; as shown it returns null for any tag.
     */
    private final Description $$robo$$android_util_EventLogTags$get(int tag) {
        return null;
    }

    private void __constructor__() throws IOException {
        $$robo$$android_util_EventLogTags$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor site is linked or
     * invoked; whatever the target throws, checked or not, escapes unchanged through Linkage.pass.
     */
    public EventLogTags() throws IOException {
        $$robo$init();
        invokeNoArgConstructor(this);
    }

    private void __constructor__(BufferedReader reader) throws IOException {
        $$robo$$android_util_EventLogTags$__constructor__(reader);
    }

    /**
     * The reader reaches the target unchanged; null is not checked here.
     */
    public EventLogTags(BufferedReader reader) throws IOException {
        $$robo$init();
        invokeReaderConstructor(this, reader);
    }

    /**
     * Goes through slot 5 and returns whatever the linked target returns.
     */
    public Description get(String name) {
        return invokeGetByName(this, name);
    }

    /**
     * The tag stays a primitive int so the call matches the (EventLogTags,int)Description site
     * type exactly.
     */
    public Description get(int tag) {
        return invokeGetByTag(this, tag);
    }

    /**
     * If initData returns null, the field stays null and the next call tries again; otherwise
     * later calls keep the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    /**
     * Does not initialise, so this is null until $$robo$init has stored a non-null value.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeNoArgConstructor(EventLogTags instance) {
        // Slot 0 is the fast path. On first use, the site is built from the bootstrap handle, a
        // lookup, "__constructor__", noArgSiteType, the bound body and the int 0. keep stores it
        // only if the slot is still empty, so racing threads share one result. A LinkageError
        // while linking is cached, so every later call rethrows it from get. invokeExact needs the
        // static types to be exactly (EventLogTags)void.
        Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",noArgSiteType(),noArgConstructorHandle(),0),null);}catch(LinkageError linkageError){linked=Linkage.keep(0,(Object)null,linkageError);}}try{((CallSite)linked.get()).getTarget().invokeExact(instance);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

    private static MethodHandle bootstrapHandle() {
        // Resolves InvokeDynamicSupport.bootstrap once into slot 1. A reflective failure becomes a
        // LinkageError via failure and is cached, and slot 0 then caches the same error when its
        // own link fails.
        Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(1,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(1,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType bootstrapType() {
        Class<?> lookupType = MethodHandles.Lookup.class;
        Class<?> nameType = String.class;
        Class<?> siteType = MethodType.class;
        Class<?> handleType = MethodHandle.class;
        // The order Lookup, String, MethodType, MethodHandle, int must match the positional
        // arguments Linkage.site passes, e.g. lookup, "__constructor__", noArgSiteType(),
        // noArgConstructorHandle(), 0.
        Class<?>[] parameters = {lookupType, nameType, siteType, handleType, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType noArgSiteType() {
        // The receiver is the leading parameter, because Linkage.site requires the target type to
        // equal this site type.
        Class<?> ownerType = EventLogTags.class;
        Class<?>[] parameters = {ownerType};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle noArgConstructorHandle() {
        // findSpecial with EventLogTags as special caller binds the private body without virtual
        // dispatch and prepends the receiver, so the ()void from noArgHandleType becomes
        // (EventLogTags)void, matching noArgSiteType.
        Linkage linked=Linkage.cells.get(2);if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(EventLogTags.class,"$$robo$$android_util_EventLogTags$__constructor__",noArgHandleType(),EventLogTags.class),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(2,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(2,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType noArgHandleType() {
        Class<?> returnType = Void.TYPE;
        Class<?>[] parameters = {};
        return MethodType.methodType(returnType, parameters);
    }

    private static void invokeReaderConstructor(EventLogTags instance, BufferedReader reader) {
        // Same scheme as slot 0 but uses slot 3 and the site type
        // (EventLogTags,BufferedReader)void; the reader is passed as a second exact argument.
        Linkage linked=Linkage.cells.get(3);if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",readerSiteType(),readerConstructorHandle(),0),null);}catch(LinkageError linkageError){linked=Linkage.keep(3,(Object)null,linkageError);}}try{((CallSite)linked.get()).getTarget().invokeExact(instance,reader);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

    private static MethodType readerSiteType() {
        Class<?> ownerType = EventLogTags.class;
        Class<?> readerType = BufferedReader.class;
        Class<?>[] parameters = {ownerType, readerType};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle readerConstructorHandle() {
        // Slot 4 reuses the name from slot 2; the (BufferedReader)void type from readerHandleType
        // selects the overload that takes a reader.
        Linkage linked=Linkage.cells.get(4);if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(EventLogTags.class,"$$robo$$android_util_EventLogTags$__constructor__",readerHandleType(),EventLogTags.class),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(4,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(4,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType readerHandleType() {
        Class<?> returnType = Void.TYPE;
        Class<?> readerType = BufferedReader.class;
        Class<?>[] parameters = {readerType};
        return MethodType.methodType(returnType, parameters);
    }

    private static Description invokeGetByName(EventLogTags instance, String name) {
        // The Description cast is needed because invokeExact checks the return type too; without
        // it the call would fail with WrongMethodTypeException.
        Linkage linked=Linkage.cells.get(5);if(linked==null){try{linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"get",getByNameSiteType(),getByNameHandle(),0),null);}catch(LinkageError linkageError){linked=Linkage.keep(5,(Object)null,linkageError);}}try{return(Description)((CallSite)linked.get()).getTarget().invokeExact(instance,name);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

    private static MethodType getByNameSiteType() {
        Class<?> ownerType = EventLogTags.class;
        Class<?> nameType = String.class;
        Class<?>[] parameters = {ownerType, nameType};
        return MethodType.methodType(Description.class, parameters);
    }

    private static MethodHandle getByNameHandle() {
        // Slot 6; the String parameter in getByNameHandleType picks this overload rather than the
        // int one bound in slot 8.
        Linkage linked=Linkage.cells.get(6);if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findSpecial(EventLogTags.class,"$$robo$$android_util_EventLogTags$get",getByNameHandleType(),EventLogTags.class),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(6,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(6,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType getByNameHandleType() {
        Class<?> returnType = Description.class;
        Class<?> nameType = String.class;
        Class<?>[] parameters = {nameType};
        return MethodType.methodType(returnType, parameters);
    }

    private static Description invokeGetByTag(EventLogTags instance, int tag) {
        // Slot 7 mirrors slot 5 for the int overload; tag is passed unboxed to fit
        // (EventLogTags,int)Description.
        Linkage linked=Linkage.cells.get(7);if(linked==null){try{linked=Linkage.keep(7,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"get",getByTagSiteType(),getByTagHandle(),0),null);}catch(LinkageError linkageError){linked=Linkage.keep(7,(Object)null,linkageError);}}try{return(Description)((CallSite)linked.get()).getTarget().invokeExact(instance,tag);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

    private static MethodType getByTagSiteType() {
        Class<?> ownerType = EventLogTags.class;
        Class<?> tagType = Integer.TYPE;
        Class<?>[] parameters = {ownerType, tagType};
        return MethodType.methodType(Description.class, parameters);
    }

    private static MethodHandle getByTagHandle() {
        // Slot 8 binds the (int)Description body; after the receiver is prepended it equals
        // getByTagSiteType.
        Linkage linked=Linkage.cells.get(8);if(linked==null){try{linked=Linkage.keep(8,MethodHandles.lookup().findSpecial(EventLogTags.class,"$$robo$$android_util_EventLogTags$get",getByTagHandleType(),EventLogTags.class),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(8,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(8,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType getByTagHandleType() {
        Class<?> returnType = Description.class;
        Class<?> tagType = Integer.TYPE;
        Class<?>[] parameters = {tagType};
        return MethodType.methodType(returnType, parameters);
    }

    private static Object initData(EventLogTags instance) {
        // Unlike the forwarding helpers, this uses bootstrapInit with only a lookup, the name
        // "initializing" and initSiteType, with no target handle or int. The target takes the
        // instance and returns the data Object.
        Linkage linked=Linkage.cells.get(9);if(linked==null){try{linked=Linkage.keep(9,Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);}catch(LinkageError linkageError){linked=Linkage.keep(9,(Object)null,linkageError);}}try{return(Object)((CallSite)linked.get()).getTarget().invokeExact(instance);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

    private static MethodHandle bootstrapInitHandle() {
        // Slot 10 caches the bootstrapInit handle, or the LinkageError from resolving it.
        Linkage linked=Linkage.cells.get(10);if(linked==null){try{linked=Linkage.keep(10,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(10,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(10,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

    private static MethodType bootstrapInitType() {
        Class<?> lookupType = MethodHandles.Lookup.class;
        Class<?> nameType = String.class;
        Class<?> siteType = MethodType.class;
        // Three parameters, matching the three arguments initData passes after the bootstrap
        // handle.
        Class<?>[] parameters = {lookupType, nameType, siteType};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?> ownerType = EventLogTags.class;
        Class<?>[] parameters = {ownerType};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and method handles, each cached once in its own slot. */
    private static final class Linkage {
        /**
         * Sixteen slots: indices 0 to 10 are used by EventLogTags and 11 to 15 by Description.
         * Each slot stays null until first linked and then never changes.
         */
        static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<Linkage>(16);
        /**
         * The resolved MethodHandle or CallSite; null when error is set.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value,LinkageError error){this.value=value;this.error=error;}

        /**
         * compareAndSet from null lets the first Linkage stored win. Reading the slot back returns
         * that winner, so a thread that loses the race drops its own value or error and uses the
         * stored one.
         */
        static Linkage keep(int index,Object value,LinkageError error){cells.compareAndSet(index,null,new Linkage(value,error));return cells.get(index);}

        /**
         * Throws the same cached error instance on every call, so a failed link stays failed for
         * as long as the class is loaded.
         */
        Object get(){if(error!=null)throw error;return value;}

        /**
         * args[2] is the site MethodType, after the lookup and the name. A non-CallSite result
         * causes ClassCastException and a target type mismatch causes WrongMethodTypeException.
         * Both are wrapped in BootstrapMethodError, while Errors thrown by the bootstrap pass
         * through unchanged.
         */
        static Object site(MethodHandle bootstrap,Object... args){try{Object result=bootstrap.invokeWithArguments(args);if(!(result instanceof CallSite))throw new ClassCastException();CallSite site=(CallSite)result;Object expected=args[2];boolean ok=site.getTarget().type().equals(expected);if(!ok)throw new WrongMethodTypeException();return result;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}

        static Object constant(MethodHandle bootstrap,Object... args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();Class<?> type=(Class<?>)args[2];Object convertor=MethodHandles.identity(type);Object result=bootstrap.invokeWithArguments(args);Object value=((MethodHandle)convertor).invoke(result);return value;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}

        /**
         * A LinkageError cause is returned as is; otherwise IncompatibleClassChangeError is the
         * default, replaced by a matching subtype. For example, NoSuchMethodException("x") without
         * a cause becomes NoSuchMethodError("x") with that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e){
            if(e.getCause() instanceof LinkageError)return(LinkageError)e.getCause();
            LinkageError error=new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException)error=new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException)error=new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException)error=new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause()==null?e:e.getCause());
            return error;
        }

        /**
         * Rethrows t itself: the cast to T is erased, so checked exceptions pass without being
         * declared. Callers write throw pass(t) so the compiler sees the path end; nothing is ever
         * returned.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T {throw(T)t;}
    }

    /**
     * Holds a numeric tag and a name, using the same per-slot linking with slots 11 to 15 of the
     * shared Linkage table.
     */
    public static class Description implements ShadowedObject {
        public transient Object __robo_data__;
        public int mTag;
        public String mName;

        /**
         * Stores both arguments without checks, so a null name is kept as null.
         */
        private void $$robo$$android_util_EventLogTags_Description$__constructor__(int tag, String name) {
            mTag = tag;
            mName = name;
        }

        private void __constructor__(int tag, String name) {
            $$robo$$android_util_EventLogTags_Description$__constructor__(tag, name);
        }

        /**
         * $$robo$init runs before the site in slot 11 forwards tag and name to the body that sets
         * the fields.
         */
        Description(int tag, String name) {
            $$robo$init();
            invokeDescriptionConstructor(this, tag, name);
        }

        /**
         * Only initialises data, so mTag stays 0 and mName stays null.
         */
        public Description() {
            $$robo$init();
        }

        /**
         * Same guard as the outer class: only a null field triggers initDescriptionData.
         */
        protected void $$robo$init() {
            if (__robo_data__ == null) {
                __robo_data__ = initDescriptionData(this);
            }
        }

        public Object $$robo$getData() {
            return __robo_data__;
        }

        private static void invokeDescriptionConstructor(Description instance, int tag, String name) {
            // Site type (Description,int,String)void; tag stays a primitive int so invokeExact
            // matches without boxing.
            Linkage linked=Linkage.cells.get(11);if(linked==null){try{linked=Linkage.keep(11,Linkage.site(descBootstrapHandle(),MethodHandles.lookup(),"__constructor__",descSiteType(),descConstructorHandle(),0),null);}catch(LinkageError linkageError){linked=Linkage.keep(11,(Object)null,linkageError);}}try{((CallSite)linked.get()).getTarget().invokeExact(instance,tag,name);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

        private static MethodHandle descBootstrapHandle() {
            // Slot 12 resolves the same bootstrap method as slot 1 but caches it separately.
            Linkage linked=Linkage.cells.get(12);if(linked==null){try{linked=Linkage.keep(12,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",descBootstrapType()),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(12,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(12,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

        private static MethodType descBootstrapType() {
            Class<?> lookupType = MethodHandles.Lookup.class;
            Class<?> nameType = String.class;
            Class<?> siteType = MethodType.class;
            Class<?> handleType = MethodHandle.class;
            Class<?>[] parameters = {lookupType, nameType, siteType, handleType, Integer.TYPE};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType descSiteType() {
            Class<?> ownerType = Description.class;
            Class<?> tagType = Integer.TYPE;
            Class<?> nameType = String.class;
            Class<?>[] parameters = {ownerType, tagType, nameType};
            return MethodType.methodType(Void.TYPE, parameters);
        }

        private static MethodHandle descConstructorHandle() {
            // With Description as special caller, (int,String)void from descConstructorHandleType
            // becomes (Description,int,String)void, equal to descSiteType as Linkage.site
            // requires.
            Linkage linked=Linkage.cells.get(13);if(linked==null){try{linked=Linkage.keep(13,MethodHandles.lookup().findSpecial(Description.class,"$$robo$$android_util_EventLogTags_Description$__constructor__",descConstructorHandleType(),Description.class),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(13,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(13,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

        private static MethodType descConstructorHandleType() {
            Class<?> returnType = Void.TYPE;
            Class<?> tagType = Integer.TYPE;
            Class<?> nameType = String.class;
            Class<?>[] parameters = {tagType, nameType};
            return MethodType.methodType(returnType, parameters);
        }

        private static Object initDescriptionData(Description instance) {
            // Slot 14 links the "initializing" site for Description; its target takes the instance
            // and returns an Object.
            Linkage linked=Linkage.cells.get(14);if(linked==null){try{linked=Linkage.keep(14,Linkage.site(descBootstrapInitHandle(),MethodHandles.lookup(),"initializing",descInitSiteType()),null);}catch(LinkageError linkageError){linked=Linkage.keep(14,(Object)null,linkageError);}}try{return(Object)((CallSite)linked.get()).getTarget().invokeExact(instance);}catch(Throwable throwable){throw Linkage.pass(throwable);}}

        private static MethodHandle descBootstrapInitHandle() {
            // Slot 15 caches the bootstrapInit handle for Description, separately from slot 10.
            Linkage linked=Linkage.cells.get(15);if(linked==null){try{linked=Linkage.keep(15,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",descBootstrapInitType()),null);}catch(ReflectiveOperationException reflectiveOperationException){linked=Linkage.keep(15,(Object)null,Linkage.failure(reflectiveOperationException));}catch(LinkageError linkageError){linked=Linkage.keep(15,(Object)null,linkageError);}}return(MethodHandle)linked.get();}

        private static MethodType descBootstrapInitType() {
            Class<?> lookupType = MethodHandles.Lookup.class;
            Class<?> nameType = String.class;
            Class<?> siteType = MethodType.class;
            Class<?>[] parameters = {lookupType, nameType, siteType};
            return MethodType.methodType(CallSite.class, parameters);
        }

        private static MethodType descInitSiteType() {
            Class<?> ownerType = Description.class;
            Class<?>[] parameters = {ownerType};
            return MethodType.methodType(Object.class, parameters);
        }
    }
}
