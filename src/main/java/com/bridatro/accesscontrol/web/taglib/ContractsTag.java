package com.bridatro.accesscontrol.web.taglib;

import com.ingenta.acs.core.values.ACSLicence;
import com.ingenta.acs.core.values.ACSLicenceMatcher;
import com.ingenta.acs.core.values.ACSLicenceValue;
import com.ingenta.acs.core.values.DefaultACSLicenceMatcher;
import com.bridatro.acs.api.AcsLicenceService;
import com.bridatro.spring.util.SpringHelper;
import com.bridatro.user.AuthenticatedSubject;
import com.bridatro.user.Identity;

import java.rmi.RemoteException;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.LoopTagSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * A JSP tag that allows iteration through a list of ACS Contracts belonging to
 * the current user. Each contract is exposed as the loop variable
 * <code>licence</code>.
 * <p>
 * The optional <code>service</code> attribute may be used to filter the contracts
 * returned.
 * </p>
 */
public class ContractsTag
extends LoopTagSupport
{
   /** Our Log4j Logger */
   private static final Logger LOG
         = Logger.getLogger(ContractsTag.class);

   /**
    * All fields are reset in setPageContext, so a reused handler keeps nothing from an earlier
    * use.
    */
   private AcsLicenceService acs = null;
   private String serviceName = null;
   private String identityId = null;
   private Iterator<ACSLicence> iter = null;


   // Constructors --------------------------------------------------

   /**
    * Default constructor.
    */
   public ContractsTag()
   {
      super();
   }


   // Accessors -------------------------------------------------------

   /**
    * The AcsLicenceService to search for licences.
    */
   public void setAcsLicenceService( AcsLicenceService srv )
   {
      LOG.log(Level.DEBUG, MessageFormat.format("setAcsLicenceService({0})", srv));
      acs = srv;
   }

   /**
    * The name of the service that needs to be accessed.
    */
   public void setService( String service )
   {
      LOG.log(Level.DEBUG, MessageFormat.format("setService({0})", service));
      serviceName = service;
   }


   @Override
   public void setPageContext( PageContext ctx )
   {
      super.setPageContext(ctx);
      // acs is cleared here and reloaded at once by initApplicationContext below.
      acs = null;
      serviceName = null;
      identityId = null;
      iter = null;

      // This must come after super.setPageContext, because it reads pageContext.
      initApplicationContext();

      // Use the id of the current user principal, if it is an Identity
      AuthenticatedSubject subject
            = AuthenticatedSubject.getAuthenticatedSubject(pageContext.getSession());
      // Only the user principal is used; other Identity principals of the subject are never
      // searched.
      Principal p = subject.getUserPrincipal();

      if( p instanceof Identity ){
         identityId = ((Identity)p).getId();
      }

      // The loop variable is set here because the reset above would otherwise leave no name for
      // it.
      setVar("licence");
   }


   private void initApplicationContext()
   {
      ApplicationContext ctx
            = WebApplicationContextUtils.getWebApplicationContext( pageContext.getServletContext() );
      SpringHelper h = new SpringHelper( ctx );

      setAcsLicenceService( h.getSpringBean(
            "accesscontrol.acsLicenceService",
            AcsLicenceService.class) );
   }


   /*
    * LoopTagSupport methods.
    */

   @Override
   protected void prepare()
   throws JspTagException
   {
      LOG.log(Level.DEBUG, "prepare()");

      // Without an identity, iter stays null and the loop body never runs.
      if( identityId == null )
         return; // no licences to find

      ACSLicence template = new ACSLicenceValue();
      template.setIdentityId( identityId );
      // Only CONTRACT licences are requested; the service property is added only when the
      // attribute was given.
      template.setType("CONTRACT");
      if( serviceName != null )
         template.addProperty("service", serviceName);

      ACSLicenceMatcher matcher
            = new DefaultACSLicenceMatcher( template );

      ACSLicence[] licences = null;
      try {
         licences = acs.getLicences( matcher );
      } catch (RemoteException e) {
         LOG.log(Level.ERROR, "unable to obtain licences", e);
         // The RemoteException is kept as the cause so it is not lost behind the JSP exception.
         JspTagException jspe = new JspTagException( "unable to obtain licences" );
         jspe.initCause(e);
         throw jspe;
      }

      // An empty result leaves iter null, and hasNext() treats that as no elements.
      if( licences.length != 0 )
         iter = Arrays.asList( licences ).iterator();
   }

   @Override
   protected boolean hasNext()
   throws JspTagException
   {
      LOG.log(Level.DEBUG, "hasNext()");

      return iter != null && iter.hasNext();
   }

   @Override
   protected Object next()
   throws JspTagException
   {
      LOG.log(Level.DEBUG, "next()");

      // This is only reached after hasNext() returned true, so iter is not null here.
      return iter.next();
   }

}

// eof
