/*
 * Implements a content provider that answers three fixed URI paths under its own authority by
 * delegating to three abstract query methods, and rejects insert, delete and update. Each public
 * provider method hands its arguments to a static invoker. On first use that invoker resolves a
 * call site through InvokeDynamicSupport.bootstrap, passing a handle to the matching private
 * $$robo$$ method, and it then invokes the site's target. Resolved sites, handles and resolution
 * errors are cached in the shared Linkage array, one cell each, so later calls skip the lookup.
 * attachInfo must run before query or getType, because it builds the UriMatcher they both read.
 */
package android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Subclasses supply the three cursors, while this class owns URI matching, the configuration
 * checks and dispatch through the cached call sites.
 */
public abstract class SearchIndexablesProvider extends ContentProvider implements ShadowedObject {
  /**
   * Empty body reached through invokeConstructor. It assigns nothing, so mMatcher and mAuthority
   * stay null until attachInfo runs.
   */
  private void $$robo$$android_provider_SearchIndexablesProvider$__constructor__() {
  }

  /**
   * Builds the matcher from the provider's authority. It then refuses any ProviderInfo that is not
   * exported, does not grant URI permissions, or whose read permission is not
   * READ_SEARCH_INDEXABLES.
   */
  private final void $$robo$$android_provider_SearchIndexablesProvider$attachInfo(Context context,
      ProviderInfo info) {
    mAuthority = info.authority;
    // With NO_MATCH as the root code, a URI outside the three registered paths matches -1 and
    // falls to the default branch in query and getType.
    mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Codes 1, 2 and 3 are the same literals tested by the switches in query and getType, so
    // changing a code here means changing it in all three places.
    mMatcher.addURI(mAuthority, "settings/indexables_xml_res", 1);
    mMatcher.addURI(mAuthority, "settings/indexables_raw", 2);
    mMatcher.addURI(mAuthority, "settings/non_indexables_key", 3);

    // Sanity check our setup
    if (!info.exported) {
      throw new SecurityException("Provider must be exported");
    }

    if (!info.grantUriPermissions) {
      throw new SecurityException("Provider must grantUriPermissions");
    }

    // The literal comes first, so a null readPermission compares false and throws
    // SecurityException instead of NullPointerException.
    if (!"android.permission.READ_SEARCH_INDEXABLES".equals(
        info.readPermission)) {
      throw new SecurityException("Provider must be protected by"
          + " READ_SEARCH_INDEXABLES");
    }

    // Reached only when all three checks pass, so a misconfigured provider throws before the base
    // class is attached.
    super.attachInfo(context, info);
  }

  private final Cursor $$robo$$android_provider_SearchIndexablesProvider$query(Uri uri,
      String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Example: a URI with this authority and the path settings/indexables_raw matches code 2 and
    // returns queryRawData(null). projection, selection, selectionArgs and sortOrder are not
    // forwarded, so each abstract query receives null.
    switch (mMatcher.match(uri)) {
      case 1:
        return queryXmlResources(null);

      case 2:
        return queryRawData(null);

      case 3:
        return queryNonIndexableKeys(null);

      default:
        // An unknown path throws UnsupportedOperationException here, but IllegalArgumentException
        // from getType.
        throw new UnsupportedOperationException("Unknown Uri " + uri);
    }
  }

  /**
   * query calls this with null, and the cursor goes back to the caller as returned.
   */
  public abstract Cursor queryXmlResources(String[] strings);

  public abstract Cursor queryRawData(String[] strings);

  public abstract Cursor queryNonIndexableKeys(String[] strings);

  /**
   * Each matched path reports a vnd.android.cursor.dir type, which marks a result of zero or more
   * rows rather than a single item.
   */
  private final String $$robo$$android_provider_SearchIndexablesProvider$getType(Uri uri) {
    switch (mMatcher.match(uri)) {
      case 1:
        return "vnd.android.cursor.dir/indexables_xml_res";

      case 2:
        return "vnd.android.cursor.dir/indexables_raw";

      case 3:
        return "vnd.android.cursor.dir/non_indexables_key";

      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
  }

  private final Uri $$robo$$android_provider_SearchIndexablesProvider$insert(Uri uri,
      ContentValues values) {
    // Throws for any URI, as do delete and update below, so no write succeeds through this
    // provider.
    throw new UnsupportedOperationException("Insert not supported");
  }

  private final int $$robo$$android_provider_SearchIndexablesProvider$delete(Uri uri,
      String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Delete not supported");
  }

  private final int $$robo$$android_provider_SearchIndexablesProvider$update(Uri uri,
      ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Update not supported");
  }

  private static String TAG = "IndexablesProvider";

  /**
   * Forwards to the empty private body. The handle looked up in constructorHandleName names that
   * body directly, not this method.
   */
  private void __constructor__() {
    $$robo$$android_provider_SearchIndexablesProvider$__constructor__();
  }

  /**
   * Order matters: $$robo$init fills __robo_data__ before the constructor call site runs, so the
   * instance data already exists when that site's target is invoked.
   */
  public SearchIndexablesProvider() {
    $$robo$init();
    invokeConstructor(this);
  }

  private String mAuthority;
  private UriMatcher mMatcher;
  private static int MATCH_RES_CODE = 1;
  private static int MATCH_RAW_CODE = 2;
  private static int MATCH_NON_INDEXABLE_KEYS_CODE = 3;

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // Dispatches through call-site cell 3, whose target handle points at the private attachInfo
    // body above.
    invokeAttachInfo(this, context, info);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // Dispatches through cell 5, whose target receives this instance followed by all five query
    // arguments.
    return invokeQuery(this, uri, projection,
        selection, selectionArgs, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    // Dispatches through cell 7. insert, delete and update below use cells 9, 11 and 13 the same
    // way.
    return invokeGetType(this, uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return invokeInsert(this, uri, values);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return invokeDelete(this, uri, selection,
        selectionArgs);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    return invokeUpdate(this, uri, values,
        selection, selectionArgs);
  }

  @Override
  protected void $$robo$init() {
    // The guard makes initialization happen once per instance, and a second call keeps the first
    // value.
    if (__robo_data__ != null) return;
    __robo_data__ = invokeInitializing(this);
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Transient, so Java serialization skips it. It is filled by $$robo$init and exposed through
   * $$robo$getData.
   */
  public transient Object
  __robo_data__;

  /**
   * Each invoker follows one pattern: read its cell, resolve and store the site on first use, then
   * call the site target with invokeExact.
   */
  private static void invokeConstructor(SearchIndexablesProvider instance$) {
    Linkage linked = Linkage.linkage.get(0);

    if (linked == null) {
      try {
        // Site arguments are the lookup, the name, the site type, the target handle and 0, in the
        // order of the five parameters declared by bootstrapType.
        linked = Linkage.keep(0,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__",
                constructorSiteType(), constructorHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        // A failed link is stored too, so each later call rethrows the same error instead of
        // retrying resolution.
        linked = Linkage.keep(0, null, e$);
      }
    }
    // invokeExact requires the call's static type, (SearchIndexablesProvider)void, to equal the
    // target type, and Linkage.site has already checked this against constructorSiteType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance$);
    } catch (Throwable t$) {
      // pass rethrows the original throwable without wrapping it. The leading throw only lets the
      // catch block end, since pass never returns normally.
      throw Linkage.pass(t$);
    }
  }

  /**
   * Cell 1 caches the static handle to InvokeDynamicSupport.bootstrap, which is shared by the
   * seven instance-method call sites.
   */
  private static MethodHandle bootstrap() {
    Linkage linked = Linkage.linkage.get(1);

    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles
            .lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e$) {
        // failure converts the reflective exception into a matching LinkageError, so it can be
        // stored in the cell and rethrown unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(1, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        new Class<?>[] { MethodHandles.Lookup.class, String.class,
        MethodType.class, MethodHandle.class, int.class });
  }

  /**
   * A site type includes the receiver as its first parameter, unlike the handle types, which omit
   * it.
   */
  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class,
        new Class<?>[] { SearchIndexablesProvider.class });
  }

  /**
   * findSpecial with this class as the special caller yields a non-virtual handle to the private
   * body, with the receiver added as its first parameter.
   */
  private static MethodHandle constructorHandleName() {
    Linkage linked = Linkage.linkage.get(2);

    if (linked == null) {
      try {
        // Example: constructorHandleType ()void gains the receiver and becomes
        // (SearchIndexablesProvider)void, which equals constructorSiteType, so the type check in
        // Linkage.site passes.
        linked = Linkage.keep(2,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$__constructor__",
                    constructorHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(2, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(2, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorHandleType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static void invokeAttachInfo(SearchIndexablesProvider instance$,
      Context context, ProviderInfo info) {
    // The attachInfo site lives in cell 3 and its target handle in cell 4. Every later pair
    // follows this site-then-handle layout.
    Linkage linked = Linkage.linkage.get(3);

    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "attachInfo",
                attachInfoSiteType(), attachInfoHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(3, null, e$);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance$, context, info);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType attachInfoSiteType() {
    return MethodType.methodType(void.class,
        new Class<?>[] { SearchIndexablesProvider.class, Context.class,
        ProviderInfo.class });
  }

  private static MethodHandle attachInfoHandleName() {
    Linkage linked = Linkage.linkage.get(4);

    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$attachInfo",
                    attachInfoHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(4, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(4, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Adding the receiver turns (Context, ProviderInfo)void into (SearchIndexablesProvider, Context,
   * ProviderInfo)void, which is exactly attachInfoSiteType.
   */
  private static MethodType attachInfoHandleType() {
    return MethodType.methodType(void.class,
        new Class<?>[] { Context.class, ProviderInfo.class });
  }

  private static Cursor invokeQuery(SearchIndexablesProvider instance$,
      Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    Linkage linked = Linkage.linkage.get(5);

    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "query",
                querySiteType(), queryHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(5, null, e$);
      }
    }
    // The Cursor cast is part of the exact call type. Without it the call would expect an Object
    // return and invokeExact would throw WrongMethodTypeException.
    try {
      return (Cursor) ((CallSite) linked.get()).getTarget().invokeExact(instance$, uri,
          projection, selection, selectionArgs, sortOrder);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType querySiteType() {
    return MethodType.methodType(Cursor.class,
        new Class<?>[] { SearchIndexablesProvider.class, Uri.class, String[].class,
        String.class, String[].class, String.class });
  }

  private static MethodHandle queryHandleName() {
    Linkage linked = Linkage.linkage.get(6);

    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$query",
                    queryHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(6, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(6, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Parameter order must mirror the private query method, or findSpecial in queryHandleName fails
   * with NoSuchMethodException.
   */
  private static MethodType queryHandleType() {
    return MethodType
        .methodType(Cursor.class, new Class<?>[] { Uri.class, String[].class,
        String.class, String[].class, String.class });
  }

  private static String invokeGetType(SearchIndexablesProvider instance$, Uri uri) {
    Linkage linked = Linkage.linkage.get(7);

    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "getType",
                getTypeSiteType(), getTypeHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(7, null, e$);
      }
    }
    // The String cast fixes the return type of the exact call to match getTypeSiteType.
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(instance$, uri);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType getTypeSiteType() {
    return MethodType.methodType(String.class,
        new Class<?>[] { SearchIndexablesProvider.class, Uri.class });
  }

  private static MethodHandle getTypeHandleName() {
    Linkage linked = Linkage.linkage.get(8);

    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$getType",
                    getTypeHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(8, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(8, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getTypeHandleType() {
    return MethodType.methodType(String.class, new Class<?>[] { Uri.class });
  }

  private static Uri invokeInsert(SearchIndexablesProvider instance$,
      Uri uri, ContentValues values) {
    Linkage linked = Linkage.linkage.get(9);

    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "insert",
                insertSiteType(), insertHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(9, null, e$);
      }
    }
    try {
      // The Uri cast matches insertSiteType, although the target body only ever throws.
      return (Uri) ((CallSite) linked.get()).getTarget().invokeExact(instance$, uri, values);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType insertSiteType() {
    return MethodType.methodType(Uri.class,
        new Class<?>[] { SearchIndexablesProvider.class, Uri.class,
        ContentValues.class });
  }

  private static MethodHandle insertHandleName() {
    Linkage linked = Linkage.linkage.get(10);

    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$insert",
                    insertHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(10, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(10, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType insertHandleType() {
    return MethodType
        .methodType(Uri.class, new Class<?>[] { Uri.class, ContentValues.class });
  }

  private static int invokeDelete(SearchIndexablesProvider instance$,
      Uri uri, String selection, String[] selectionArgs) {
    Linkage linked = Linkage.linkage.get(11);

    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "delete",
                deleteSiteType(), deleteHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(11, null, e$);
      }
    }
    try {
      // The cast to the primitive int keeps the exact call type as int rather than Integer,
      // matching deleteSiteType.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance$, uri, selection,
          selectionArgs);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType deleteSiteType() {
    return MethodType.methodType(int.class,
        new Class<?>[] { SearchIndexablesProvider.class, Uri.class, String.class,
        String[].class });
  }

  private static MethodHandle deleteHandleName() {
    Linkage linked = Linkage.linkage.get(12);

    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$delete",
                    deleteHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(12, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(12, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType deleteHandleType() {
    return MethodType.methodType(int.class,
        new Class<?>[] { Uri.class, String.class, String[].class });
  }

  private static int invokeUpdate(SearchIndexablesProvider instance$,
      Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    Linkage linked = Linkage.linkage.get(13);

    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.site(bootstrap(), MethodHandles.lookup(), "update",
                updateSiteType(), updateHandleName(), 0),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(13, null, e$);
      }
    }
    try {
      // The target receives the receiver and four arguments, in the order given by updateSiteType.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(instance$, uri, values,
          selection, selectionArgs);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodType updateSiteType() {
    return MethodType
        .methodType(int.class, new Class<?>[] { SearchIndexablesProvider.class,
        Uri.class, ContentValues.class, String.class, String[].class });
  }

  private static MethodHandle updateHandleName() {
    Linkage linked = Linkage.linkage.get(14);

    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            MethodHandles
                .lookup()
                .findSpecial(SearchIndexablesProvider.class,
                    "$$robo$$android_provider_SearchIndexablesProvider$update",
                    updateHandleType(), SearchIndexablesProvider.class),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(14, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(14, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType updateHandleType() {
    return MethodType
        .methodType(int.class, new Class<?>[] { Uri.class, ContentValues.class,
        String.class, String[].class });
  }

  /**
   * Uses the three-argument bootstrapInit instead of bootstrap and passes no target handle. The
   * site is cached in cell 15 and its bootstrap handle in cell 16.
   */
  private static Object invokeInitializing(SearchIndexablesProvider instance$) {
    Linkage linked = Linkage.linkage.get(15);

    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            Linkage.site(initializingHandle(), MethodHandles.lookup(), "initializing",
                initializingSiteType()),
            null);
      } catch (LinkageError e$) {
        linked = Linkage.keep(15, null, e$);
      }
    }
    try {
      // The returned object becomes __robo_data__ for this instance.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance$);
    } catch (Throwable t$) {
      throw Linkage.pass(t$);
    }
  }

  private static MethodHandle initializingHandle() {
    Linkage linked = Linkage.linkage.get(16);

    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            MethodHandles
                .lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                    initializingBootstrapType()),
            null);
      } catch (ReflectiveOperationException e$) {
        linked = Linkage.keep(16, null, Linkage.failure(e$));
      } catch (LinkageError e$) {
        linked = Linkage.keep(16, null, e$);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initializingBootstrapType() {
    // Three parameters only, matching the lookup, name and site type passed by invokeInitializing.
    return MethodType.methodType(CallSite.class,
        new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingSiteType() {
    return MethodType.methodType(Object.class,
        new Class<?>[] { SearchIndexablesProvider.class });
  }

  // Caches each resolved call site or handle, or the error from resolving it, once per cell.
  private static final class Linkage {
    /**
     * Seventeen cells, indices 0 through 16, one for each site or handle resolved above. Each cell
     * is written at most once.
     */
    static final AtomicReferenceArray<Linkage> linkage = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    /**
     * Exactly one of value or error is meant to be non-null, so get either returns the value or
     * throws the error.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell. When two threads race, the loser's Linkage is
     * discarded and both return the winner's, whether it holds a value or an error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      linkage.compareAndSet(cell, null, new Linkage(value, error));
      return linkage.get(cell);
    }

    /**
     * Rethrows a cached resolution error on every use, so a link that failed once fails every call
     * the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args follow the bootstrap's parameter order, so args[2] is the expected site type. A result
     * that is not a CallSite, or whose target type differs, is rejected. Errors propagate
     * unchanged, and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);

        if (! ( site instanceof CallSite )) throw new ClassCastException();
        if (! ( (CallSite) site ).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return site;
      } catch (Error e$) {
        throw e$;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first being a Lookup. It then passes
     * the bootstrap's result through an identity handle for the class in args[2], which converts
     * it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) !=
            MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e$) {
        throw e$;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
     * message and the exception itself as cause. A cause that is already a LinkageError is
     * returned as is.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError) {
        return (LinkageError) t.getCause();
      }
      // Fallback for other reflective exceptions. The checks below replace it when the exception
      // type is one of the three more specific kinds.
      LinkageError error = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException) {
        error = new IllegalAccessError(t.getMessage());
      }
      if (t instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(t.getMessage());
      }
      if (t instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(t.getMessage());
      }
      // Uses the underlying cause when there is one, so the stack trace points at the real failure
      // rather than the reflective wrapper.
      error.initCause(t.getCause() == null ? t : t.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown as is without wrapping
     * or declaring it. Callers write throw pass(t) so that the statement ends their catch block.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
