/*
 * Runs a JSP loop over resource ids and, for each id, exposes the id, its resource object, the
 * first licence found, that licence's type and the whole licence collection as page attributes.
 * Ids come from the attribute setters, or from resource objects through a reflective getter.
 * prepare() gathers the ids, reuses licences that an enclosing instance already found, grants FREE
 * licences from servlet init parameters, and asks the Spring-provided UserAccessService for the
 * rest. Nested instances find their parent through a request-scoped list. Each inner tag saves the
 * page values stored under its parent's variable names and puts them back in doEndTag.
 */
package com.bridatro.accesscontrol.web.taglib;

import com.bridatro.accesscontrol.api.UserAccessService;
import com.bridatro.accesscontrol.web.ApplicationLicenceConverter;
import com.bridatro.licencing.Licence;
import com.bridatro.licencing.LicenceImpl;
import com.bridatro.licencing.LicenceProperties;
import com.bridatro.licencing.LicenceType;
import com.bridatro.licencing.delegate.FreeContentDelegate;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class LicenceTag
    extends LoopTagSupport
{
    private static final Logger LOG = Logger.getLogger(LicenceTag.class);

    /**
     * Argument lists for looking up and calling the no-argument id getter in buildItemIds.
     */
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private static final String DEF_RESOURCE_ID_VAR = "resourceId";
    private static final String DEF_RESOURCE_OBJ_VAR = "resource";

    private static final String DEF_LICENCE_VAR = "licence";
    private static final String DEF_LICENCE_TYPE_VAR = "licenceType";
    private static final String DEF_ALL_LICENCES_VAR = "allLicences";

    /**
     * Request-attribute key for the list of LicenceTag instances that are currently open,
     * innermost last.
     */
    private static final String ATTR =
        "com.bridatro.accesscontrol.web.taglib.LicenceTag.NestedInstances";

    /**
     * Spring bean name for the URI that relative resource ids are resolved against.
     */
    private static final String BASE_URI_BEAN = "accesscontrol.baseURI";

    /**
     * Looked up lazily by getBaseURI and kept until setPageContext clears it.
     */
    private URI baseURI = null;

    private UserAccessService service = null;

    /**
     * Every id the loop visits, in the order the setters and buildItemIds added them; duplicates
     * stay and are visited twice.
     */
    private List<String> itemIds = new ArrayList<String>();

    /**
     * Ids and content types to test against the free-content settings, read by position alongside
     * itemIds.
     */
    private List<String> freeContentCheckItemIds = new ArrayList<String>();
    private List<String> freeContentCheckTypes = new ArrayList<String>();

    private Collection items = new ArrayList();

    /**
     * Maps an id to the resource object it was read from, so only ids built from objects have an
     * entry here.
     */
    private Map<String, Object> itemMap = new HashMap<String, Object>();

    private Set<Identity> identities = Collections.emptySet();

    private String idProperty = "id";

    private AuthenticatedSubject subject = null;

    /**
     * Identity ids of the subject, rebuilt before each service query.
     */
    private Set<String> identityIds = new HashSet<String>();
    /**
     * Licences per page-given id, filled in this order: copied from the ancestor, then free
     * content, then the service.
     */
    private Map<String, Collection<? extends Licence>> licences =
        new HashMap<String, Collection<? extends Licence>>();

    /**
     * Stays null until prepare() runs, so hasNext() reports no items before that.
     */
    private Iterator<String> iter = null;

    private String varResourceId = DEF_RESOURCE_ID_VAR;
    private String varResourceObj = DEF_RESOURCE_OBJ_VAR;
    private String varLicence = DEF_LICENCE_VAR;
    private String varLicenceType = DEF_LICENCE_TYPE_VAR;
    private String varAllLicences = DEF_ALL_LICENCES_VAR;

    /**
     * Page values saved under the ancestor's variable names, restored in doEndTag.
     */
    private Map<String, Object> pushedAttributes = new HashMap<String, Object>();

    /** {@inheritDoc} */
    public void setPageContext(final PageContext ctx) {
        super.setPageContext(ctx);

        // JSP containers may reuse a handler instance, so every per-use setting is reset here
        // before the attribute setters run.
        varResourceId = DEF_RESOURCE_ID_VAR;
        varResourceObj = DEF_RESOURCE_OBJ_VAR;
        varLicence = DEF_LICENCE_VAR;
        varLicenceType = DEF_LICENCE_TYPE_VAR;
        varAllLicences = DEF_ALL_LICENCES_VAR;

        baseURI = null;

        // A service injected before this call is dropped and is later looked up from Spring again.
        service = null;

        itemIds.clear();
        freeContentCheckItemIds.clear();
        freeContentCheckTypes.clear();
        items.clear();
        itemMap.clear();
        licences.clear();

        // The subject comes from the session, so each use of the tag sees the identities of the
        // current user.
        subject =
            AuthenticatedSubject.getAuthenticatedSubject(pageContext
                .getSession());
        identities = subject.getIdentities();

        iter = null;
    }

    public void setResourceId(final String identifier) {
        itemIds.add(identifier);
    }

    public void setCheckFreeContentResourceId(final String identifier) {
        // Entries are not trimmed, so a space after a comma stays part of the id.
        final String[] ids = identifier.split(",");

        for (final String s : ids) {
            freeContentCheckItemIds.add(s);
        }
    }

    public void setCheckFreeContentTypes(final String contentTypes) {
        // The whole string is added as a single type and is not split on commas.
        freeContentCheckTypes.add(contentTypes);
    }

    public void setResourceIds(final String resourceIdList) {
        // Entries are not trimmed, and a list such as "a,,b" adds an empty id between a and b.
        final String[] ids = resourceIdList.split(",");

        for (final String s : ids) {
            itemIds.add(s);
        }
    }

    public void setResource(final Object resource) {
        items.add(resource);
    }

    /**
     * Only the objects are stored here; their ids are read later, in prepare().
     */
    public void setResourceCollection(final Collection resourceCol) {
        items.addAll(resourceCol);
    }

    public void setResourceIdProperty(final String propertyName) {
        idProperty = propertyName;
    }

    public void setVarResourceId(final String varName) {
        varResourceId = varName;
    }

    public String getVarResourceId() {
        return varResourceId;
    }

    public void setVarResource(final String varName) {
        varResourceObj = varName;
    }

    public void setVarLicence(final String varName) {
        varLicence = varName;
    }

    public String getVarLicence() {
        return varLicence;
    }

    public void setVarLicenceType(final String varName) {
        varLicenceType = varName;
    }

    public String getVarLicenceType() {
        return varLicenceType;
    }

    public void setVarAllLicences(final String varName) {
        varAllLicences = varName;
    }

    public String getVarAllLicences() {
        return varAllLicences;
    }

    /** {@inheritDoc} */
    protected void prepare()
        throws JspTagException
    {
        LOG.log(Level.DEBUG, "prepare");

        // Called first because it also registers this tag, so that any tag nested inside finds
        // this one as its ancestor.
        final LicenceTag ancestor = findAncestor();

        if (!items.isEmpty()) {
            LOG.log(Level.DEBUG, MessageFormat.format("resource collection: {0}", items));

            // Ids taken from resource objects have to be present before the ancestor's licences
            // are copied and either check runs, because all of them key their results by itemIds.
            buildItemIds();
        }

        if (ancestor != null) {
            pushAttributes(ancestor);

            // Only ids this tag also lists are copied, which lets checkForLicencedContent skip the
            // service call when the ancestor already covered all of them.
            for (final String s : itemIds) {
                if (ancestor.licences.containsKey(s)) {
                    licences.put(s, ancestor.licences.get(s));
                }
            }
        }

        LOG.log(Level.DEBUG, MessageFormat.format("resource ids: {0}", itemIds));
        LOG.log(Level.DEBUG, MessageFormat.format("identities: {0}", identities));

        checkForFreeContent();
        checkForLicencedContent();

        // The iteration order is the order of itemIds, not the order of the licence map.
        iter = itemIds.iterator();
    }

    /** {@inheritDoc} */
    public int doEndTag()
        throws JspException
    {
        LOG.log(Level.DEBUG, "doEndTag");

        // This tag's own variables are removed before the saved values are restored, so an
        // ancestor value under the same name, such as the default "licence", survives.
        pageContext.removeAttribute(varResourceId);
        pageContext.removeAttribute(varResourceObj);
        pageContext.removeAttribute(varLicence);
        pageContext.removeAttribute(varLicenceType);
        pageContext.removeAttribute(varAllLicences);

        popAttributes();

        // Without this, a later tag in the same request would take this finished tag as its
        // ancestor.
        removeFromAncestorList();

        return super.doEndTag();
    }

    /** {@inheritDoc} */
    protected boolean hasNext() {
        return (iter != null && iter.hasNext());
    }

    /** {@inheritDoc} */
    protected Object next()
        throws JspTagException
    {
        // Clearing first keeps an item that has no licences from showing the licence and type left
        // over from the previous item.
        pageContext.removeAttribute(varResourceId);
        pageContext.removeAttribute(varResourceObj);
        pageContext.removeAttribute(varLicence);
        pageContext.removeAttribute(varLicenceType);
        pageContext.removeAttribute(varAllLicences);

        String resId = null;

        if (iter != null && iter.hasNext()) {
            resId = iter.next();

            final Collection<? extends Licence> lic = licences.get(resId);

            LOG.log(Level.DEBUG, "resource: " + resId);

            pageContext.setAttribute(varResourceId, resId);
            pageContext.setAttribute(varResourceObj, itemMap.get(resId));

            LOG.log(Level.DEBUG, "licences: " + lic);

            // The first element of the collection is taken as the best licence, so the choice
            // depends on that collection's order.
            if (lic != null && !lic.isEmpty()) {
                final Licence bestLicence = lic.iterator().next();

                LOG.log(Level.DEBUG, MessageFormat.format("set best licence {0}", bestLicence));

                pageContext.setAttribute(varLicence, bestLicence);

                LOG.log(Level.DEBUG, MessageFormat.format("set best licence type {0}", bestLicence
                    .getType()));

                pageContext.setAttribute(varLicenceType, bestLicence.getType());
            }

            LOG.log(Level.DEBUG, MessageFormat.format("set all licences {0}", lic));

            // lic may be null; under the JSP rules, setting a null value removes the attribute.
            pageContext.setAttribute(varAllLicences, lic);
        } else {
            // Reached when the loop asks for an item after the iterator is exhausted, or before
            // prepare() has set it.
            throw new NoSuchElementException("invalid call to next()");
        }

        return resId;
    }

    @SuppressWarnings("unchecked")
    private LicenceTag findAncestor() {
        LOG.log(Level.DEBUG, "findAncestor()");

        LicenceTag ancestor = null;

        List<LicenceTag> lst =
            (List<LicenceTag>) pageContext.getRequest().getAttribute(ATTR);

        // The first tag in a request creates the list, and that tag has no ancestor.
        if (lst == null) {
            lst = new ArrayList<LicenceTag>();
            pageContext.getRequest().setAttribute(ATTR, lst);
        } else {
            if (!lst.isEmpty()) {
                // The last entry is the innermost tag that is still open, which is the one
                // enclosing this tag.
                ancestor = lst.get(lst.size() - 1);
            }
        }

        lst.add(this);

        if (LOG.isDebugEnabled() && ancestor != null) {
            LOG.log(Level.DEBUG, MessageFormat.format("ancestor licences = {0}", ancestor.licences));
        }

        return ancestor;
    }

    @SuppressWarnings("unchecked")
    private void removeFromAncestorList() {
        LOG.log(Level.DEBUG, "removeFromAncestorList()");

        final List<LicenceTag> lst =
            (List<LicenceTag>) pageContext.getRequest().getAttribute(ATTR);

        if (lst != null) {
            // Removes this instance from the list, so a later sibling tag finds the same ancestor
            // this one did.
            lst.remove(this);
        }
    }

    private void buildItemIds()
        throws JspTagException
    {
        // Builds a getter name from the property, for example "id" gives getId and "resourceUri"
        // gives getResourceUri.
        final String methodName =
            "get" + idProperty.substring(0, 1).toUpperCase() + idProperty
                .substring(1);

        for (final Object o : items) {
            try {
                final Method mth =
                    o.getClass().getMethod(methodName, EMPTY_CLASS_ARRAY);
                final Object v = mth.invoke(o, EMPTY_OBJECT_ARRAY);

                String id = null;

                // Only String and URI values count as ids; a URI is stored in its string form.
                if (v instanceof String) {
                    id = (String) v;
                } else if (v instanceof URI) {
                    id = v.toString();
                }

                // A null value or one of any other type skips that object with a warning, and the
                // loop goes on.
                if (id == null) {
                    LOG.log(Level.WARN, String.format(
                        "skipping item with invalid item ID [%s]", v));

                    continue;
                }

                itemIds.add(id);
                itemMap.put(id, o);
            } catch (final NoSuchMethodException e) {
                final String msg =
                    MessageFormat.format(
                        "unable to find method named {0} on object {1}",
                        methodName, o);

                LOG.log(Level.ERROR, msg, e);

                final JspTagException jspe = new JspTagException(msg);

                // Each reflection failure is logged and rethrown as a JspTagException that keeps
                // the original cause; for InvocationTargetException the cause wraps the exception
                // thrown by the getter itself.
                jspe.initCause(e);

                throw jspe;
            } catch (final IllegalAccessException e) {
                final String msg =
                    MessageFormat.format(
                        "unable to invoke method named {0} on object {1}",
                        methodName, o);

                LOG.log(Level.ERROR, msg, e);

                final JspTagException jspe = new JspTagException(msg);

                jspe.initCause(e);

                throw jspe;
            } catch (final InvocationTargetException e) {
                final String msg =
                    MessageFormat.format(
                        "unable to invoke method named {0} on object {1}",
                        methodName, o);

                LOG.log(Level.ERROR, msg, e);

                final JspTagException jspe = new JspTagException(msg);

                jspe.initCause(e);

                throw jspe;
            }
        }
    }

    private URI getBaseURI() {
        // The bean is fetched at most once per use of the tag, since setPageContext resets the
        // field.
        if (baseURI == null) {
            final ApplicationContext springCtx = getApplicationContext();

            final SpringHelper h = new SpringHelper(springCtx);

            baseURI =
                h.getSpringBean(BASE_URI_BEAN, URI.class);
        }

        return baseURI;
    }

    private void checkForFreeContent() {
        String[] freeContentTypes = null;
        String[] freeContentItems = null;
        // Both init parameters are comma-separated lists, and free-content checks run only if at
        // least one of them is set.
        String s =
            pageContext.getServletContext().getInitParameter(
                "com.bridatro.licencing.FreeContentDelegate.FreeContentTypes");

        if (s != null) {
            freeContentTypes = s.split(",");
        }

        s =
            pageContext.getServletContext().getInitParameter(
                "com.bridatro.licencing.FreeContentDelegate.FreeContentItems");

        if (s != null) {
            freeContentItems = s.split(",");
        }

        if (freeContentTypes != null || freeContentItems != null) {
            final FreeContentDelegate free =
                new FreeContentDelegate(freeContentTypes, freeContentItems);
            // Requires the base URI bean to exist whenever free content is configured.
            final String baseURI = getBaseURI().toString();

            int len = freeContentCheckItemIds.size();

            // The licence for the i-th check id is stored under itemIds.get(i), so the check ids
            // must line up by position with itemIds.
            for (int i = 0; i < len; ++i) {
                String id = freeContentCheckItemIds.get(i);

                // Reduces an absolute id to a relative one; for example, base B with id B + "/a/b"
                // first becomes "/a/b" and then "a/b".
                if (id.startsWith(baseURI)) {
                    id = id.substring(baseURI.length());
                }

                if (id.startsWith("/")) {
                    id = id.substring(1);
                }

                if (free.isFreeContentItem(id)) {
                    LOG.log(Level.DEBUG, MessageFormat.format(
                        "resource {0} is free content", id));

                    final Map<String, String> props =
                        new HashMap<String, String>();

                    props.put("freeType",
                        LicenceProperties.FreeLicenceType.Free.toString());

                    final List<? extends Licence> c =
                        Collections.singletonList(new LicenceImpl(id,
                            "guest", LicenceType.FREE, props));

                    // The FREE licence records the stripped id and is stored under the page-given
                    // id, which the cache check in checkForLicencedContent then finds.
                    licences.put(itemIds.get(i), c);
                }
            }

            len = freeContentCheckTypes.size();

            for (int i = 0; i < len; ++i) {
                final String contentType = freeContentCheckTypes.get(i);

                // Types are paired with itemIds by position as well; a free type gives a FREE
                // licence with no properties.
                if (free.isFreeContentType(contentType)) {
                    LOG.log(Level.DEBUG, MessageFormat.format(
                        "resource type {0} is free content", contentType));

                    final Map<String, String> empty =
                        Collections.emptyMap();

                    final List<? extends Licence> c =
                        Collections.singletonList(new LicenceImpl(
                            contentType, "guest", LicenceType.FREE, empty));

                    // A key set here is never overwritten later, because the service results are
                    // stored only for ids that have no entry yet.
                    licences.put(itemIds.get(i), c);
                }
            }
        }
    }

    /**
     * @param service user access service to use.
     */
    public void setUserAccessService(final UserAccessService service) {
        LOG.log(Level.DEBUG,
            MessageFormat.format("setLicenceService({0})", service));

        this.service = service;
    }

    protected ApplicationContext getApplicationContext() {
        return WebApplicationContextUtils
            .getWebApplicationContext(pageContext.getServletContext());
    }

    /**
     * @return the user access service.
     */
    public UserAccessService getUserAccessService() {
        LOG.log(Level.DEBUG, "getUserAccessService()");

        // An injected service is used as is; otherwise the accesscontrol.userAccessService bean is
        // fetched once and kept.
        if (service == null) {
            final ApplicationContext springCtx = getApplicationContext();

            final SpringHelper h = new SpringHelper(springCtx);

            service =
                h.getSpringBean(
                    "accesscontrol.userAccessService",
                    UserAccessService.class);
        }

        return service;
    }

    private void checkForLicencedContent() {
        LOG.log(Level.DEBUG, "checkForLicencedContent()");
        LOG.log(Level.DEBUG, "known keys: " + licences.keySet());

        // True only when every id already has licences from the ancestor or from free content; an
        // empty itemIds also leaves this true, so no query is made.
        boolean cached = true;

        for (String i : itemIds) {
            cached &= licences.containsKey(i);

            if (!cached) {
                break;
            }
        }

        if (!cached) {
            LOG.log(Level.DEBUG, "checking for licenced content");

            identityIds.clear();

            for (final Identity id : identities) {
                identityIds.add(id.getId());
            }

            final String baseURI = getBaseURI().toString();

            final Set<URI> resourceURIs = new HashSet<URI>();
            final Map<String, String> absoluteIds = new HashMap<String, String>();

            // Each id is made absolute: with base B, "doc/1" and "/doc/1" both become B +
            // "/doc/1", and an id that already starts with B is kept as it is.
            for (String id : itemIds) {
                final String pageId = id;
                if (!id.startsWith(baseURI)) {
                    if (!id.startsWith("/")) {
                        id = "/" + id;
                    }

                    id = baseURI + id;
                }
                absoluteIds.put(pageId, id);

                try {
                    // An id that is not a valid URI is left out of the query and ends with no
                    // licences unless an earlier step gave it some.
                    resourceURIs.add(new URI(id));
                } catch (final URISyntaxException e) {
                    LOG.log(Level.WARN, MessageFormat.format(
                        "omitting invalid resource URI {0}", id), e);
                }
            }

            // All ids are sent, including ones that already have licences; the map check below
            // keeps their earlier entries.
            final UserAccessService service = getUserAccessService();

            // The service is configured through setters, so identities, subject and items must all
            // be set before getAvailableLicences is called.
            service.setIdentityIds(identityIds);
            service.setSubject(subject);

            service.setItemIds(resourceURIs);

            final Map<URI, Set<com.bridatro.acs.api.value.Licence>> availableLicences =
                service.getAvailableLicences();

            if (LOG.isDebugEnabled()) {
                LOG.log(Level.DEBUG, "returned licence map: " + availableLicences);
            }

            for (final Map.Entry<URI, Set<com.bridatro.acs.api.value.Licence>> en : availableLicences
                .entrySet()) {
                // Results are keyed by the absolute URI; they are stored under each id as the page
                // gave it, which is what next() and the cache check read.
                for (final String id : itemIds) {
                    // Every returned entry is compared with every id, so two page ids that resolve
                    // to the same absolute URI both receive its licences.
                    if (en.getKey().toString().equals(absoluteIds.get(id)) && !licences.containsKey(id)) {
                        licences.put(id, ApplicationLicenceConverter.makeApplicationLicences(en.getValue()));
                    }
                }
            }
        } else {
            LOG.log(Level.DEBUG, "no need to check for licenced content");
        }

        if (LOG.isDebugEnabled()) {
            LOG.log(Level.DEBUG, "licence map: " + licences);
        }
    }

    private void pushAttributes(final LicenceTag ancestor) {
        // Uses the ancestor's variable names, which may differ from this tag's, because those are
        // the values the inner loop's own variables could overwrite.
        final String[] names =
            new String[] { ancestor.varResourceId, ancestor.varResourceObj,
                ancestor.varLicenceType, ancestor.varLicence,
                ancestor.varAllLicences };

        for (final String s : names) {
            // A null is saved for a name that has no value, and restoring that null removes
            // whatever the inner tag left under that name.
            pushedAttributes.put(s, pageContext.getAttribute(s));
        }
    }

    private void popAttributes() {
        for (final Map.Entry<String, Object> en : pushedAttributes.entrySet()) {
            pageContext.setAttribute(en.getKey(), en.getValue());
        }

        // Clearing keeps the saved values from leaking into the next use when the handler instance
        // is reused.
        pushedAttributes.clear();
    }
}
