package com.belrito.xsp.app.server;

import com.belrito.xsp.app.base.IXSPAppConfiguration;
import com.belrito.xsp.app.base.IXSPAppContext;
import com.belrito.xsp.app.logging.XSPAppLogger;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.CometEvent;
import org.apache.catalina.CometFilter;
import org.apache.catalina.CometFilterChain;

/**
 * BaseOverloadProtection filter provides the logic for the Filter interface
 * and defines the methods to be implemented by it's concrete subclasses. 
 * It also implements an internal class to represent a transaction counter. 
 * 
 * Configuration properties used by this Filter:
 * <ul>
 * <li>bwOverload.webapp.transactionLimitPeriod: the period in seconds to monitor 
 * the incoming transactions for rate control </li>
 * </ul>
 */
public abstract class XSPAppBaseOverloadProtection implements Filter, CometFilter {

	/**
	 * Period used for monitoring the incoming transaction rates
	 */
	protected long transLimitPeriodMSecs = 1000;
	
	/* (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {
		
		// The listener stores "XSPAppContext" in contextInitialized, and the container runs
		// context listeners before it initializes filters, so the attribute exists here. Without
		// it this line throws NullPointerException.
		this.initializeConfig(((IXSPAppContext) config.getServletContext().getAttribute("XSPAppContext")).getResourceConfiguration());
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		// Only HTTP requests are expected here. Any other request type fails this cast with
		// ClassCastException.
		HttpServletRequest servlerRequest = (HttpServletRequest)request;
		HttpServletResponse servletResponse = (HttpServletResponse)response;
		
		// Peg the transaction
		if(this.pegTransactionCounter(servlerRequest, servletResponse)){
		    // Forward to next filter
		    chain.doFilter(request, response);
		}
		else{
			// A rejected request gets a bare 503 status with no body, and the rest of the chain is
			// never called.
			servletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.catalina.CometFilter#doFilterEvent(org.apache.catalina.CometEvent, org.apache.catalina.CometFilterChain)
	 */
	@Override
	public void doFilterEvent(CometEvent event, CometFilterChain chain)
			throws IOException, ServletException {
		
		HttpServletRequest servlerRequest = event.getHttpServletRequest();
		HttpServletResponse servletResponse = event.getHttpServletResponse();
		
		// Peg the transaction
		if(this.pegTransactionCounter(servlerRequest, servletResponse)){
			// Forward to next filter
		    chain.doFilterEvent(event);
		}
		else{
			servletResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	/* (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	@Override
	public void destroy() {
	}
	
	/**
	 * Read the transaction limit period (in seconds) from the configuration,
	 * falling back to one second if it is missing or not a number.
	 * 
	 * @param configuration to read the period from
	 */
	public void initializeConfig(IXSPAppConfiguration configuration) {
		// parseInt also throws NumberFormatException for a missing (null) value, so an unset key
		// falls back just like a malformed one. For example, "5" becomes 5000 ms.
		try {
			this.transLimitPeriodMSecs = Integer.parseInt(
					configuration.getConfiguration("bwOverload.webapp.transactionLimitPeriod")) * 1000;
		} catch (NumberFormatException e) {
			this.transLimitPeriodMSecs = 1000;
		}
	}
	
	/**
	 * Peg the counter for the incoming request.
	 *  
	 * @param request where the transaction limit is queried
	 * @param response where the error can be sent
	 * 
	 * @return true if the transaction is allowed, else false.
	 */
	protected abstract boolean pegTransactionCounter(HttpServletRequest request, HttpServletResponse response);

	/**
	 * This class implements a transaction counter for a given path. It also offers
	 * methods to peg the transaction for a given window and to query for the transaction
	 * rate limit
	 * 
	 */
	protected class TransactionCounter{
		
		/**
		 * State changes only inside the synchronized peg, so the period start and the count always
		 * move together.
		 */
		private long periodCounter = 0;
		private String counterName = "";
		private long periodStartTime = System.currentTimeMillis();
		private long transLimit;
		private long period = 1000;
		
		/**
		 * The period is copied from the outer filter when the counter is built, so a counter
		 * created before init keeps the 1000 ms default.
		 */
		public TransactionCounter(String counterName, long transLimit){
			
			this.counterName = counterName;
			this.transLimit = transLimit;
			this.period = transLimitPeriodMSecs;
		}
		
		public TransactionCounter(String counterName, long transLimit, long period){
			
			this.counterName = counterName;
			this.transLimit = transLimit;
			this.period = period;
		}

		/**
		 * @return the periodCounter
		 */
		public long getPeriodCounter() {
			return periodCounter;
		}

		/**
		 * @return the counterName
		 */
		public String getCounterName() {
			return counterName;
		}
		
		/**
		 * @return the periodStartTime
		 */
		public long getPeriodStartTime() {
			return periodStartTime;
		}

		/**
		 * @return the transLimit
		 */
		public long getTransLimit() {
			return transLimit;
		}
		
		/**
		 * Pegs a transaction in the current period.
		 * 
		 * @return true if the transaction limit for the current period has been exceeded, else false
		 */
		public synchronized boolean peg(String url){
			
			long timeNow = System.currentTimeMillis();
			long timeElapsed = timeNow - this.periodStartTime;
			
			// The test is strictly greater, so a request exactly one period after the start still
			// counts in the old window.
			if(timeElapsed > this.period){
				
				// The new start snaps back to the last period boundary, which keeps windows on a
				// fixed grid. For example, with period 1000, start 0 and now 2500, the elapsed
				// time is 2500 and the new start is 2000 with a count of 1.
				this.periodStartTime = timeNow - (timeElapsed % this.period);
				this.periodCounter = 1;
			}else{
				
				this.periodCounter++;
			}
			
			// Testing equality rather than greater-than logs the warning once per window, on the
			// first request over the limit. With a limit of 0, the very first request is already
			// over.
			if(this.periodCounter == (this.transLimit + 1)){
				XSPAppLogger.getInstance().log(Level.WARNING, "Transaction limit exceeded for URI" + url);
			}
			
			if(this.periodCounter > this.transLimit){
				return true;
			}
			
            return false;
		}
	}
}
