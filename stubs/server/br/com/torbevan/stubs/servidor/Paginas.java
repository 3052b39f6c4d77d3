/*
 * REPLICA do servidor da bandeira (a empresa de táxi) para os testes e o início do app, só no loopback:
 * escrita a partir das chamadas do app, não é o servidor real.
 * Páginas HTML: termos de uso (/api/termos, TermosActivity) e fale conosco (/sobre, a url_sobre da configuração,
 * SobrePassageiroActivity), as duas com o cabeçalho App-Key.
 */
package br.com.torbevan.stubs.servidor;

import br.com.torbevan.stubs.servidor.Modelo.Pagina;

class Paginas {

    private final Estado estado;

    Paginas(Estado estado) {
        this.estado = estado;
    }

    void registrar(ServidorBandeira servidor) {
        servidor.pagina("/api/termos", req -> pagina(estado.dados.termos, ""));

        servidor.pagina(estado.dados.caminho_sobre, req -> {
            Pagina sobre = estado.dados.sobre;
            String contatos = "<ul>"
                    + "<li><a href=\"mailto:" + sobre.email + "\">" + escapar(sobre.email) + "</a></li>"
                    + "<li><a href=\"tel:" + sobre.telefone + "\">" + escapar(sobre.telefone) + "</a></li>"
                    + "<li><a href=\"whatsapp://send?phone=" + sobre.whatsapp + "\">WhatsApp</a></li>"
                    + "</ul>";
            return pagina(sobre, contatos);
        });
    }

    private static String pagina(Pagina p, String extra) {
        StringBuilder corpo = new StringBuilder();
        for (String paragrafo : p.paragrafos) corpo.append("<p>").append(escapar(paragrafo)).append("</p>");
        return html(p.titulo, corpo + extra);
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
