/* Stand-in for the sign-in layer: a request names its login in the header X-SD-Login (an AaaLogin NAME); the filter signs the request in as that login (its remote user), and sets the thread's user and the default helpdesk (MDHThreadLocal) until the request ends. No header or an unknown login: 401. */
package com.calvodex.signin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataStore;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

    private static final String LOGIN_HEADER = "X-SD-Login";

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String name = request.getHeader(LOGIN_HEADER);
        Row login = name == null ? null
                : DataStore.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
        if (login == null) {
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign in: name an AaaLogin in the header " + LOGIN_HEADER);
            return;
        }
        MDHThreadLocal.setUserId(login.getLong("USER_ID"));
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return login.getString("NAME");
                }
            }, res);
        } finally {
            MDHThreadLocal.clear();
        }
    }

    @Override
    public void destroy() {
    }
}
