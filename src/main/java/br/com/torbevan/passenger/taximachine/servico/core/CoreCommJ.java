/*
 * Runs one request at a time per service object against Util.getURL plus the subclass path, and
 * hands the callback the object built from the reply or an error text. enviar resets the retry
 * count and calls startComm. startComm marks the service running, asks the subclass for parameters
 * and sends them by GET or POST with the App-Key header. The loopj handler routes success to
 * tratarResposta and failure to tratarFalha; both end in finalizar, except for a GET resend or an
 * incomplete POST. The thread pool and the set of pending services are static and shared by every
 * instance.
 */
package br.com.torbevan.passenger.taximachine.servico.core;

import android.app.ProgressDialog;
import android.content.Context;

import br.com.torbevan.passenger.taximachine.R;
import br.com.torbevan.passenger.taximachine.obj.DefaultObj;
import br.com.torbevan.passenger.taximachine.util.Util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicHeader;

import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base dos serviços: envia os parâmetros ao servidor da bandeira (Util.getURL + url)
 * e devolve ao callback o objeto montado a partir da resposta, ou a mensagem de erro
 */
public abstract class CoreCommJ {
    /**
     * Passed to AsyncHttpClient.setTimeout in milliseconds, so 30 s.
     */
    private static final int TIMEOUT = 30000;
    /**
     * Two resends, so a GET refused by the server goes out at most three times.
     */
    private static final int RETRY_COUNTER = 2;
    // Threads das requisições, comuns a todos os clientes: as paradas terminam sozinhas
    private static final ThreadPoolExecutor THREADS = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    // Serviços à espera da resposta: o loopj só guarda o responseHandler por referência fraca
    private static final Set<CoreCommJ> aguardandoResposta = Collections.synchronizedSet(new HashSet<CoreCommJ>());

    protected Context ctx;
    protected BaseCallback callback;
    /**
     * Set in startComm and cleared in finalizar or in the incomplete-POST branch; while it is
     * true, enviar refuses a new request.
     */
    protected boolean running = false;
    protected AsyncHttpResponseHandler responseHandler;
    /**
     * Built once per startComm by prepareToSend and reused by each GET resend, so resends carry
     * the same values.
     */
    protected Map<String, Object> parametrosEntrada;

    private final String url;
    private final boolean get;
    private boolean showProgress = true;
    private boolean showError = true;
    private int tentativas;
    private ProgressDialog progressDialog;

    // get: consulta enviada por GET; senão os parâmetros vão por POST
    public CoreCommJ(Context ctx, BaseCallback callback, String url, boolean get) {
        this.ctx = ctx;
        this.callback = callback;
        this.url = url;
        this.get = get;
    }

    // Parâmetros a enviar ao servidor
    protected abstract Map<String, Object> prepareToSend();

    // Objeto montado a partir da resposta do servidor
    protected abstract Serializable prepareToReceive(String serverResponse);

    public boolean enviar() {
        // Returns false and sends nothing while a previous request is still pending.
        if (running) {
            return false;
        }
        tentativas = 0;
        startComm();
        return true;
    }

    /**
     * The object is ignored here; subclasses override this to keep it for prepareToSend before
     * calling enviar().
     */
    public boolean enviar(DefaultObj objeto) {
        return enviar();
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void setShowError(boolean showError) {
        this.showError = showError;
    }

    protected String getProgressMessage() {
        return ctx.getResources().getString(R.string.carregando);
    }

    // Quantas vezes uma consulta (GET) recusada pelo servidor é enviada de novo
    protected int getRetryCounter() {
        return RETRY_COUNTER;
    }

    protected void startComm() {
        running = true;
        aguardandoResposta.add(this);

        responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progress();
            }

            @Override
            public void onSuccess(int statusCode, String content) {
                tratarResposta(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                tratarFalha(error);
            }
        };

        parametrosEntrada = prepareToSend();
        if (get) {
            doGet();
        } else {
            criarCliente().post(ctx, Util.getURL(ctx) + url, getHeaders(), getRequestParams(), null, responseHandler);
        }
    }

    protected void doGet() {
        criarCliente().get(ctx, Util.getURL(ctx) + url, getHeaders(), getRequestParams(), responseHandler);
    }

    private AsyncHttpClient criarCliente() {
        // Each request gets a new client, but all of them share the static pool and the 30 s
        // timeout.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setThreadPool(THREADS);
        client.setTimeout(TIMEOUT);
        return client;
    }

    private Header[] getHeaders() {
        return new Header[]{new BasicHeader("App-Key", Util.getAppKey(ctx).trim())};
    }

    private RequestParams getRequestParams() {
        RequestParams params = new RequestParams();
        if (parametrosEntrada != null) {
            for (Map.Entry<String, Object> param : parametrosEntrada.entrySet()) {
                // Every value is sent as its String.valueOf text, for example Integer 5 as "5" and
                // Boolean true as "true".
                params.put(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return params;
    }

    private void tratarResposta(String content) {
        Serializable objeto;
        try {
            // Any exception from the subclass parser counts as an unreadable reply.
            objeto = prepareToReceive(content);
        } catch (Exception e) {
            Util.log("Resposta inválida de " + url + ": " + e.getMessage());
            objeto = null;
        }

        // Example: null gives the unavailable text with isResponseAvailable false. A DefaultObj
        // with success false and errors ["a", "b"] gives "a\nb" plus the object, flagged as
        // available. Any other object gives no error.
        if (objeto == null) {
            finalizar(ctx.getResources().getString(R.string.indisponivel), null, false);
        } else if (objeto instanceof DefaultObj && !((DefaultObj) objeto).isSuccess()) {
            finalizar(getMensagemErro((DefaultObj) objeto), objeto, true);
        } else {
            finalizar(null, objeto, true);
        }
    }

    private void tratarFalha(Throwable error) {
        // Falhas de conexão já foram repetidas pelo AsyncHttpClient; aqui, as respostas de erro do servidor
        if (get && error instanceof HttpResponseException && tentativas < getRetryCounter()) {
            tentativas++;
            Util.log("Reenviando " + url + " (" + tentativas + ")");
            doGet();
            return;
        }

        if (!get && callback instanceof ICallbackIncompletePost
                && (error instanceof InterruptedIOException || error instanceof NoHttpResponseException)) {
            // O pedido foi enviado mas a resposta não chegou: quem chamou verifica se o servidor o recebeu
            hideProgress();
            // Clears state the way finalizar does but skips the regular callback, so only
            // onIncompletePost is called.
            running = false;
            aguardandoResposta.remove(this);
            ((ICallbackIncompletePost) callback).onIncompletePost(error);
            return;
        }

        String msg = ctx.getResources().getString(R.string.internetNOK);
        // The popup already carries the message, so the callback gets null as the error.
        if (showError) {
            Util.showMessageAviso(ctx, msg);
            msg = null;
        }
        finalizar(msg, null, false);
    }

    private void finalizar(String erro, Serializable objeto, boolean isResponseAvailable) {
        // State is cleared before the callback runs, so the callback may call enviar again on this
        // service.
        hideProgress();
        running = false;
        aguardandoResposta.remove(this);

        // ICallback2 is tested first and also learns whether a server reply existed. A null
        // callback, or one of neither type, receives nothing.
        if (callback instanceof ICallback2) {
            ((ICallback2) callback).callback(erro, objeto, isResponseAvailable);
        } else if (callback instanceof ICallback) {
            ((ICallback) callback).callback(erro, objeto);
        }
    }

    // Erros gerais da resposta, ou "campo - mensagem" de cada erro de validação
    private String getMensagemErro(DefaultObj objeto) {
        StringBuilder msg = new StringBuilder();
        if (objeto.getErrors() != null) {
            for (String erro : objeto.getErrors()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(erro);
            }
        }
        // Validation errors are used only when there is no general error. For example, null errors
        // and a validation error for field email with message invalid give "email - invalid". If
        // both are empty, the result is an empty string, not null.
        if (msg.length() == 0 && objeto.getValidationErrors() != null) {
            for (DefaultObj.ValidationError erro : objeto.getValidationErrors()) {
                msg.append(msg.length() > 0 ? "\n" : "").append(erro.getField()).append(" - ").append(erro.getMessage());
            }
        }
        return msg.toString();
    }

    protected void addParam(Map<String, Object> params, String key, Object value) {
        // Null values are dropped, so they never reach String.valueOf as the text null.
        if (value != null) {
            params.put(key, value);
        }
    }

    protected void progress() {
        // A dialog that is already open is reused. If a dialog cannot be shown, the field stays
        // null and no dialog is tracked.
        if (showProgress && progressDialog == null) {
            try {
                progressDialog = Util.getProgressDialog(ctx);
                progressDialog.setMessage(getProgressMessage());
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                // Tela já fechada
                progressDialog = null;
            }
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                // Tela já fechada
            }
            // Reset even when dismiss failed, so the next progress call can open a new dialog.
            progressDialog = null;
        }
    }
}
