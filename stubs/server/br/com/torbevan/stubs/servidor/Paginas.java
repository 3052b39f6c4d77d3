/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Páginas HTML: termos de uso (/api/termos, TermosActivity) e fale conosco (/sobre, a url_sobre da configuração,
 * SobrePassageiroActivity), as duas com o cabeçalho App-Key; e as dos links dos e-mails enviados ao passageiro:
 * ativação da conta (/conta/ativar?token=) e nova senha (/conta/senha?token=, formulário com POST token e senha).
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Modelo.Pagina;
import br.com.torbevan.stubs.servidor.Modelo.Passageiro;

class Paginas {

    private final Estado estado;

    Paginas(Estado estado) {
        this.estado = estado;
    }

    void registrar(ServidorBandeira servidor) {
        servidor.pagina("GET", "/api/termos", true, req -> pagina(estado.dados.termos, ""));

        servidor.pagina("GET", estado.dados.caminho_sobre, true, req -> {
            Pagina sobre = estado.dados.sobre;
            String contatos = "<ul>"
                    + "<li><a href=\"mailto:" + sobre.email + "\">" + escapar(sobre.email) + "</a></li>"
                    + "<li><a href=\"tel:" + sobre.telefone + "\">" + escapar(sobre.telefone) + "</a></li>"
                    + "<li><a href=\"whatsapp://send?phone=" + sobre.whatsapp + "\">WhatsApp</a></li>"
                    + "</ul>";
            return pagina(sobre, contatos);
        });

        servidor.pagina("GET", "/conta/ativar", false, req -> {
            Passageiro p = estado.ativarPorToken(req.texto("token"));
            return p == null ? mensagem("Link inválido", "Este link de ativação não vale mais.")
                    : mensagem("Conta ativada", "Pronto, " + p.nome_razao + "! Agora é só entrar no aplicativo.");
        });

        servidor.pagina("GET", "/conta/senha", false, req -> {
            String token = req.texto("token");
            if (estado.porTokenNovaSenha(token) == null) return mensagem("Link inválido", "Este link de nova senha não vale mais.");
            return html("Nova senha", "<form method=\"post\" action=\"/conta/senha\">"
                    + "<input type=\"hidden\" name=\"token\" value=\"" + escapar(token) + "\">"
                    + "<p><input type=\"password\" name=\"senha\" placeholder=\"Nova senha\"></p>"
                    + "<p><button type=\"submit\">Salvar</button></p></form>");
        });

        servidor.pagina("POST", "/conta/senha", false, req -> {
            Passageiro p = estado.porTokenNovaSenha(req.texto("token"));
            if (p == null) return mensagem("Link inválido", "Este link de nova senha não vale mais.");
            try {
                estado.definirNovaSenha(p, req.parametros.get("senha"));
            } catch (Recusa r) {
                return mensagem("Nova senha", r.getMessage());
            }
            return mensagem("Senha alterada", "Pronto! Entre no aplicativo com a nova senha.");
        });
    }

    private static String pagina(Pagina p, String extra) {
        StringBuilder corpo = new StringBuilder();
        for (String paragrafo : p.paragrafos) corpo.append("<p>").append(escapar(paragrafo)).append("</p>");
        return html(p.titulo, corpo + extra);
    }

    private static String mensagem(String titulo, String texto) {
        return html(titulo, "<p>" + escapar(texto) + "</p>");
    }

    private static String html(String titulo, String corpo) {
        return "<!DOCTYPE html><html lang=\"pt-BR\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escapar(titulo) + "</title></head><body><h1>" + escapar(titulo) + "</h1>" + corpo + "</body></html>";
    }

    private static String escapar(String texto) {
        return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
