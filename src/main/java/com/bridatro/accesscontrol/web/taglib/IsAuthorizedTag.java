package com.bridatro.accesscontrol.web.taglib;

import com.bridatro.accesscontrol.api.AuthorizationService;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.AuthenticatedSubject;

import java.security.AccessControlException;
import java.util.Collections;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class IsAuthorizedTag
extends TagSupport
{
   /** We are quite a generic tag, this is the one parameter we do recognise. */
   private static final String ITEM = "itemid";

   // Attributes
   private AuthorizationService auth = null;

   private String serviceName = null;
   private String itemId = null;


   public IsAuthorizedTag()
   {
      super();
   }


   /**
    * The AuthorizationService used to check access.
    */
   void setAuthorizationService( AuthorizationService srv )
   {
      // This setter is package-private, so the bean is normally supplied from setPageContext.
      auth = srv;
   }


   @Override
   public void setPageContext( PageContext ctx )
   {
      super.setPageContext( ctx );

      // The attributes are reset for each use of the tag. The container sets attributes after
      // setPageContext, so the reset does not wipe them.
      serviceName = null;
      itemId = null;

      initApplicationContext();
   }


   private void initApplicationContext()
   {
      ApplicationContext ctx
            = WebApplicationContextUtils.getWebApplicationContext(pageContext.getServletContext());
      SpringHelper h= new SpringHelper(ctx);

      setAuthorizationService( h.getSpringBean(
            "accesscontrol.authorizationTag.authorizationService",
            AuthorizationService.class) );
   }


   /**
    * The name of the service that is being accessed.
    */
   public void setService( String name )
   {
      serviceName = name;
   }


   /**
    * In the case where we're checking for access to a single item that
    * has a single identifier, this is the value of that identifier.
    */
   public void setItem( String itemId )
   {
      // An empty item string counts as no item, so no operand is set.
      if( itemId != null && itemId.isEmpty() )
         itemId = null;

      this.itemId = itemId;
   }


   @Override
   public int doStartTag()
   throws JspException
   {
      AuthenticatedSubject subject = AuthenticatedSubject.getAuthenticatedSubject(
            pageContext.getSession() );

      auth.setSubject( subject );
      // serviceName is null when no service attribute was given, and it is passed through as such.
      auth.setOperation(
            Collections.singletonMap("service", serviceName) );

      if( itemId != null ) {
         auth.setOperand(
               Collections.singletonMap(ITEM, itemId) );
      }


      boolean allowed = false;
      try {
         // Only AccessControlException is turned into a refusal; any other exception from the
         // check propagates to the page.
         allowed = auth.isAuthorized();
      }
      catch (AccessControlException e) {
         // NB We do not report this exception: a refusal is treated as
         //    an ordinary "not authorized" outcome.
         allowed = false;
      }

      // The body is included only when access is granted; otherwise it is skipped silently.
      return( allowed ? EVAL_BODY_INCLUDE : SKIP_BODY );
   }
}

// eof
