/*
 * Builds a fresh TresAwarePseudonimizationRecordContext on each createRecordContext call and
 * copies into it the configured credentials, the HTTP client factory and, when set, the label
 * match expression. The setters only store values, so they must run before contexts are created.
 * Every context then shares the same credentials bean and client factory objects.
 */
package nl.dorvolio.zorgttp.pvm.services.tres;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.zorgttp.core.util.http.HttpProxyClient;

/**
 * A {@link PseudonimizationRecordContextFactory} that creates
 * {@link TresAwarePseudonimizationRecordContext} instances configured with the
 * Tres credentials, label match expression and HTTP client factory.
 */
public class TresRecordContextFactory implements PseudonimizationRecordContextFactory {

    private TresCredentialsBean credentials;
    private String tresLabelMatchExpression;
    private HttpProxyClient httpProxyClientFactory;

    @Override
    public PseudonimizationRecordContext createRecordContext() {

        TresAwarePseudonimizationRecordContext ctx = createTresAwareContext();
        ctx.setTresCredentials(credentials);
        ctx.setHttpProxyClientFactory(this.httpProxyClientFactory);
        // A null expression is not passed on, so the context keeps whatever expression it starts
        // with.
        if (tresLabelMatchExpression != null) {
            ctx.setTresLabelMatchExpression(tresLabelMatchExpression);
        }
        return ctx;
    }

    /**
     * Hook for subclasses to supply another context type; createRecordContext applies the same
     * configuration to whatever this returns.
     */
    protected TresAwarePseudonimizationRecordContext createTresAwareContext() {
        return new TresAwarePseudonimizationRecordContext();
    }

    public void setTresLabelMatchExpression(String tresLabelMatchExpression) {
        this.tresLabelMatchExpression = tresLabelMatchExpression;
    }

    public void setCredentials(TresCredentialsBean credentials) {
        this.credentials = credentials;
    }

    public void setHttpProxyClientFactory(HttpProxyClient httpProxyClientFactory) {
        this.httpProxyClientFactory = httpProxyClientFactory;
    }
}
