/*
 * Loads product and subscription-model configuration from a database over JDBC for licence
 * synchronization. A data source can be injected, or it is looked up by name through
 * ServiceLocator on first use and then kept. getProducts reads only the products of the originator
 * set beforehand, while getSubsModels reads every model row and turns coded text columns into enum
 * values through three private mapping helpers. Each call opens its own connection, passes it to
 * DaoHelper.close in finally, and wraps any SQLException in LicenceSynchronizationException.
 */
package com.bridatro.licencing.synchronization;

import com.bridatro.containerservices.ServiceLocator;
import com.bridatro.dao.DaoHelper;
import com.bridatro.licencing.LicenceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DefaultSubsLoadDAO implements SubsLoadDAO{
	
	private static final Logger LOG = Logger.getLogger(DefaultSubsLoadDAO.class);
	
	private static final String DS_SUBS_LOAD = "jdbc/SubsLoad";
	
	/**
	 * getProducts reads these columns by position, so this select order must match indexes 1 to 8
	 * there.
	 */
	private static final String SQL_GET_PRODUCTS_FOR_ORIGINATOR = "SELECT productcode, resourceid, description, subsmodel, subscriptionbasis, subscriptionperiod, " + 
			" volumecaption, issuecaption " + 
			" FROM product " +
			" WHERE originator = ?";
	
	/**
	 * getSubsModels reads all 24 columns by position; inserting or reordering a column shifts
	 * every later index there.
	 */
	private static final String SQL_GET_SUBS_MODELS = "SELECT modelname, rangetype, startrulesubsdata, startrule, startspec, startspec2, startspec3, " + 
			" endrulesubsdata, endrule, endspec, endspec2, endspec3, " + 
			" accstartrulesubsdata, accstartrule, accendrulesubsdata, accendrule, accendspec, " + 
			" graceduration, graceissues, exsubsub, exsubback, exsubgrace, " + 
			" licencetype, licenceid_template " + 
			" FROM subsmodelconfig";

	private DataSource ds = null;
	
	/**
	 * Bound as the query parameter; if never set, null is bound, and in SQL originator = NULL
	 * matches no row, giving an empty product array.
	 */
	private String originator = null;
	
	public void setDataSource(DataSource ds) {
		this.ds = ds;
	}
	
	/**
	 * Resolves once and caches in ds, so a data source passed to setDataSource before the first
	 * call is used instead of the lookup.
	 */
	public DataSource getDataSource() {
		if (ds == null) {
			ServiceLocator srv = ServiceLocator.getInstance(true);
			ds = srv.getDataSource(DS_SUBS_LOAD);
		}
		return ds;
	}

	public void setOriginator(String name) {
		originator = name;
	}

	public String getOriginator() {
		return originator;
	}

	@Override
	public Product[] getProducts()throws LicenceSynchronizationException {
		LOG.log(Level.DEBUG, "getProducts");
		List<Product> prod = new ArrayList<Product>();
		// Called only to fill the ds field; the code below uses the field directly.
		getDataSource();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = ds.getConnection();
			pstmt = conn.prepareStatement(SQL_GET_PRODUCTS_FOR_ORIGINATOR);
			pstmt.setString(1, originator);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getString(1), originator);
				p.setResourceId(rs.getString(2));
				p.setDescription(rs.getString(3));
				p.setSubscriptionModel(rs.getString(4));
				p.setSubscriptionBasis(rs.getString(5));
				p.setSubscriptionPeriod(rs.getString(6));
				p.setVolumeCaption(rs.getString(7));
				p.setIssueCaption(rs.getString(8));
				prod.add(p);
			}
		}catch (SQLException e) {
			LOG.log(Level.ERROR, "exception in getProducts", e);
			throw new LicenceSynchronizationException("unable to get products", e);
		} finally {
			// Runs whether the query succeeded or threw.
			DaoHelper.close(rs, pstmt, conn);
		}
		// No matching rows give an empty array, not null.
		return prod.toArray(Product.EMPTY_ARRAY);
	}

	@Override
	public Map<String, SubscriptionModel> getSubsModels() throws LicenceSynchronizationException {
		LOG.log(Level.DEBUG, "getSubsModels");
		Map<String,SubscriptionModel> map = new HashMap<String, SubscriptionModel>();
		getDataSource();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {	
			conn = ds.getConnection();
			pstmt = conn.prepareStatement(SQL_GET_SUBS_MODELS);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				// Column 1 is both the model name and, below, the map key.
				SubscriptionModel m = new SubscriptionModel(rs.getString(1));
				String s = null;
				String rangeType = rs.getString(2);
				// An unrecognised or null code becomes a null range type instead of an error.
				m.setRangeType(getRangeType(rangeType));
				
				// Only the exact string "Y" gives true; null, "N" or lowercase "y" all give false.
				m.setUseSubsDataForContentStartRule("Y".equals(rs.getString(3)));
				String contentStartRule = rs.getString(4);
				m.setContentStartRule(getContentBoundaryRule(contentStartRule));
				// The three spec columns stay in order in a fixed-size list, with any null values
				// kept.
				m.setContentStartSpec(Arrays.asList(rs.getString(5), rs.getString(6), rs.getString(7)));
			
				m.setUseSubsDataForContentEndRule("Y".equals(rs.getString(8)));
				String contentEndRule = rs.getString(9);
				m.setContentEndRule(getContentBoundaryRule(contentEndRule));
				m.setContentEndSpec(Arrays.asList(rs.getString(10), rs.getString(11), rs.getString(12)));
				
				m.setUseSubsDataForAccessStartRule("Y".equals(rs.getString(13)));
				String accessStartRule = rs.getString(14);
				m.setAccessStartRule(getAccessBoundaryRule(accessStartRule));
				
				m.setUseSubsDataForAccessEndRule("Y".equals(rs.getString(15)));
				String accessEndRule = rs.getString(16);
				m.setAccessEndRule(getAccessBoundaryRule(accessEndRule));
				m.setAccessEndSpec(rs.getString(17));
				
				// getInt returns 0 for SQL NULL, so a missing grace value reads as 0.
				m.setGraceDuration(rs.getInt(18));
				m.setGraceIssues(rs.getInt(19));
				
				m.setAllowExSubscriberAccessToSubscribedContent("Y".equals(rs.getString(20)));
				m.setAllowExSubscriberAccessToBackContent("Y".equals(rs.getString(21)));
				m.setAllowExSubscriberAccessToGraceContent("Y".equals(rs.getString(22)));

				s = rs.getString(23);
				// valueOf needs the exact constant name; other text throws
				// IllegalArgumentException, which the SQLException handler does not catch.
				if (s != null)
					m.setLicenceType(LicenceType.valueOf(s));
				m.setTemplateLicenceId(rs.getString(24));

				// If two rows share a model name, the later row replaces the earlier one.
				map.put(rs.getString(1), m);	
			}
		} catch (SQLException e) {
			LOG.log(Level.ERROR, "exception in getSubsModels", e);
			throw new LicenceSynchronizationException("unable to get subscription models", e);
		} finally {
			DaoHelper.close(rs, pstmt, conn);
		}
		return map;
	}
	
	/**
	 * Exact, case-sensitive match: "DATE" gives Date, "VOLISS" gives VolumeIssue, anything else
	 * including null gives null.
	 */
	private SubscriptionRangeType getRangeType(String rangeType) {
		SubscriptionRangeType t = null;
		if ("DATE".equals(rangeType))
			t = SubscriptionRangeType.Date;
		else if ("VOLISS".equals(rangeType))
			t = SubscriptionRangeType.VolumeIssue;
		return t;
	}
	
	/**
	 * For example "ROLLDAYS" gives DaysAgo; null input fails every equals test and returns null.
	 */
	private SubscriptionContentBoundaryRule getContentBoundaryRule(String rule) {
		SubscriptionContentBoundaryRule r = null;
		if ("DATE".equals(rule))
			r = SubscriptionContentBoundaryRule.Date;
		else if ("ROLLDAYS".equals(rule))
			r = SubscriptionContentBoundaryRule.DaysAgo;
		else if ("CURRYEAR".equals(rule))
			r = SubscriptionContentBoundaryRule.CurrentYear;
		else if ("CURRVOL".equals(rule))
			r = SubscriptionContentBoundaryRule.CurrentVolume;
		else if ("VOLISS".equals(rule))
			r = SubscriptionContentBoundaryRule.VolumeIssue;
		return r;
	}
	
	/**
	 * "CURRYEAR" is also a content code but here maps to the access enum; unknown codes return
	 * null.
	 */
	private SubscriptionAccessBoundaryRule getAccessBoundaryRule(String rule) {
		SubscriptionAccessBoundaryRule r = null;
		if ("CURRDATE".equals(rule))
			r = SubscriptionAccessBoundaryRule.CurrentDate;
		else if ("PLUSDAYS".equals(rule))
			r = SubscriptionAccessBoundaryRule.DaysAhead;
		else if ("CURRYEAR".equals(rule))
			r = SubscriptionAccessBoundaryRule.CurrentYear;
		else if ("ENDGRACE".equals(rule))
			r = SubscriptionAccessBoundaryRule.EndGrace;
		else if ("FOREVER".equals(rule))
			r = SubscriptionAccessBoundaryRule.Forever;
		return r;
	}
	
}
