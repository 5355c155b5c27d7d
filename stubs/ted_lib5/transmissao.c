/*
 * Stand-in for the transfer functions of the native library ted_lib5 (the maker's Windows DLL):
 * m_spd_clnt, m_spd_clnt_assincrono, ver_estatistica, InfoTransmissao, CancelarTransmissao,
 * ObterMsgErroServidor, ReceberNovosParametros, m_spd_clnt_ssl, AnalisarMensagemRecebidaEx and
 * Informacoes_SOCKS. They talk to the reception-server stand-in (stubs/java/ServidorTED.java) in
 * the stand-ins' own protocol, written down at the top of that file.
 *
 * The protocol runs once, as a machine without I/O (Maquina: bytes in, bytes to send out). The
 * TCP worker of m_spd_clnt / m_spd_clnt_assincrono drives it over a socket, optionally through a
 * SOCKS 4 or 5 proxy; the certificate path drives it over Java's own TLS socket (m_spd_clnt_ssl
 * gives the header, AnalisarMensagemRecebidaEx takes every received chunk).
 *
 * Error codes are those enviar_aux.ObterMsgErro knows: 15 timeout, 16 connection refused,
 * 17 connection dropped, 21 host not resolved, 22 SOCKS proxy refused us, 23 file not accessible,
 * 25 internal/protocol error, 27/29/30 reply file, 31/32 read of the file, 101 no resources;
 * the server's refusals (19, 26, 50, 51, 99 ...) are passed on as they come.
 */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <arpa/inet.h>
#include <time.h>
#include <unistd.h>

#include "ted_lib5.h"

#define PORTA_PADRAO 8017
#define TAM_BLOCO 16384
#define TEMPO_LIMITE 30                         /* seconds, connect and each read/write */

/* ---------------------------------------------------------------------------------------------
 * The transfer shown to Java (ver_estatistica, InfoTransmissao, CancelarTransmissao)
 * ------------------------------------------------------------------------------------------- */
static pthread_mutex_t trava = PTHREAD_MUTEX_INITIALIZER;
static struct {
	unsigned geracao;               /* bumped by every new transfer and by a cancel */
	int estado;                     /* -1 none, 1 transmitting, 2 cancelled, 3 finished */
	long tamanho, enviados;
	struct timespec inicio;
	long ms;                        /* elapsed, frozen at the end */
	int resultado;
	char recibo[256];
	int sock;                       /* the worker's socket, for a cancel */
} tx = { 0, -1, 0, 0, { 0, 0 }, 0, 0, "", -1 };
static char msgServidor[1000];      /* text of the last ERRO from the server */

static struct {
	char host[256], usuario[256], senha[256];
	unsigned short porta;
	int socks5;
} socks;

static long agora_ms(const struct timespec *desde)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (t.tv_sec - desde->tv_sec) * 1000 + (t.tv_nsec - desde->tv_nsec) / 1000000;
}

static void logf_(int nivel, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void logf_(int nivel, const char *fmt, ...)
{
	char buf[1200];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	EventoLog(nivel, buf);
}

/* A new transfer: state 1, counters 0, no result; a worker still running is abandoned. */
static unsigned comecar(void)
{
	unsigned g;
	pthread_mutex_lock(&trava);
	g = ++tx.geracao;
	if (tx.sock >= 0)
		shutdown(tx.sock, SHUT_RDWR);
	tx.estado = 1;
	tx.tamanho = tx.enviados = tx.ms = 0;
	clock_gettime(CLOCK_MONOTONIC, &tx.inicio);
	tx.resultado = -1;
	tx.recibo[0] = 0;
	pthread_mutex_unlock(&trava);
	return g;
}

static void terminar(unsigned g, int resultado, const char *recibo)
{
	pthread_mutex_lock(&trava);
	if (g == tx.geracao && tx.estado == 1) {
		tx.estado = 3;
		tx.resultado = resultado;
		snprintf(tx.recibo, sizeof tx.recibo, "%s", resultado == 0 ? recibo : "");
		tx.ms = agora_ms(&tx.inicio);
	}
	pthread_mutex_unlock(&trava);
	logf_(3, "ted_lib5: transferencia terminou: %d %s", resultado, resultado == 0 ? recibo : "");
}

/* ---------------------------------------------------------------------------------------------
 * The protocol machine, without I/O
 * ------------------------------------------------------------------------------------------- */
enum { M_LINHA, M_RESPOSTA, M_FIM };

typedef struct {
	int fase;
	unsigned geracao;
	int publica;                    /* reports its counts to ver_estatistica */
	FILE *arq, *resposta;
	long tamanho, enviados, tamResposta, recebidos;
	char diretorio[4096], nomeResposta[256], caminhoResposta[4400];
	char linha[2048];
	int nlinha;
	int resultado;
} Maquina;

static void maq_fechar(Maquina *m)
{
	if (m->arq)
		fclose(m->arq);
	m->arq = NULL;
	if (m->resposta) {              /* unfinished reply: drop it */
		fclose(m->resposta);
		remove(m->caminhoResposta);
	}
	m->resposta = NULL;
}

static int maq_fim(Maquina *m, int resultado)
{
	maq_fechar(m);
	m->fase = M_FIM;
	m->resultado = resultado;
	return -1;
}

/* Copies s trimmed of blanks, stopping at bytes that would break the header line. */
static void campo(char *dst, size_t tam, const char *s, size_t max)
{
	size_t i = 0, n = 0;
	if (s)
		while (i < max && s[i] == ' ')
			i++;
	for (; s && i < max && s[i] && (unsigned char)s[i] >= ' ' && s[i] != ';' && n + 1 < tam; i++)
		dst[n++] = s[i];
	while (n > 0 && dst[n - 1] == ' ')
		n--;
	dst[n] = 0;
}

/* Opens the file and writes the header into saida. Returns its length, or -code. */
static int maq_iniciar(Maquina *m, unsigned geracao, int publica, const char *uf, const char *senha,
		const char *id, const char *versao, const char *dir, const char *arquivo, char *saida, int tam)
{
	char caminho[4400], cUf[64], cSenha[21], cId[128], cVersao[64], cArq[256];
	struct stat st;
	int n;

	memset(m, 0, sizeof *m);
	m->geracao = geracao;
	m->publica = publica;
	m->resultado = -1;
	if (!dir || !arquivo || !*arquivo)
		return -25;
	snprintf(m->diretorio, sizeof m->diretorio, "%s", dir);
	snprintf(caminho, sizeof caminho, "%s/%s", dir, arquivo);
	if (!(m->arq = fopen(caminho, "rb")))
		return -23;
	if (fstat(fileno(m->arq), &st) != 0) {
		maq_fechar(m);
		return -24;
	}
	m->tamanho = st.st_size;
	campo(cUf, sizeof cUf, uf, 63);
	/* The password is a byte[] without terminator: at most 20 bytes, up to the first NUL. */
	campo(cSenha, sizeof cSenha, senha, 20);
	campo(cId, sizeof cId, id, 127);
	campo(cVersao, sizeof cVersao, versao, 63);
	campo(cArq, sizeof cArq, arquivo, 255);
	n = snprintf(saida, tam, "TED;%s;%s;%s;%s;%s;%ld\n", cUf, cSenha, cId, cVersao, cArq, m->tamanho);
	if (n < 0 || n >= tam) {
		maq_fechar(m);
		return -25;
	}
	m->fase = M_LINHA;
	return n;
}

static void maq_progresso(Maquina *m)
{
	if (!m->publica)
		return;
	pthread_mutex_lock(&trava);
	if (m->geracao == tx.geracao) {
		tx.tamanho = m->tamanho;
		tx.enviados = m->enviados;
	}
	pthread_mutex_unlock(&trava);
}

/* A whole line from the server. Returns bytes added to saida (>= 0) or -1 when finished. */
static int maq_linha(Maquina *m, char *saida, int tam)
{
	char *l = m->linha;
	if (strcmp(l, "SIGA") == 0) {
		int cab = 7 + 5 + 1, n;
		long resta = m->tamanho - m->enviados;
		if (resta <= 0 || tam <= cab)
			return maq_fim(m, 25);
		n = resta < TAM_BLOCO ? (int)resta : TAM_BLOCO;
		if (n > tam - cab)
			n = tam - cab;
		cab = sprintf(saida, "BLOCO;%d\n", n);
		if (fread(saida + cab, 1, n, m->arq) != (size_t)n)
			return maq_fim(m, ferror(m->arq) ? 31 : 32);
		m->enviados += n;
		maq_progresso(m);
		return cab + n;
	}
	if (strncmp(l, "ERRO;", 5) == 0) {
		char *texto = strchr(l + 5, ';');
		int codigo = atoi(l + 5);
		pthread_mutex_lock(&trava);
		snprintf(msgServidor, sizeof msgServidor, "%s", texto ? texto + 1 : "");
		pthread_mutex_unlock(&trava);
		return maq_fim(m, codigo > 0 ? codigo : 25);
	}
	if (strncmp(l, "RESPOSTA;", 9) == 0) {
		char *nome = l + 9, *fim = strrchr(nome, ';');
		if (!fim || fim == nome || fim - nome >= (long)sizeof m->nomeResposta)
			return maq_fim(m, 25);
		*fim = 0;
		m->tamResposta = atol(fim + 1);
		if (strchr(nome, '/') || strcmp(nome, ".") == 0 || strcmp(nome, "..") == 0 || m->tamResposta < 0)
			return maq_fim(m, 25);
		strcpy(m->nomeResposta, nome);
		snprintf(m->caminhoResposta, sizeof m->caminhoResposta, "%s/%s", m->diretorio, nome);
		if (!(m->resposta = fopen(m->caminhoResposta, "wb")))
			return maq_fim(m, 27);
		m->fase = M_RESPOSTA;
		if (m->tamResposta == 0) {
			if (fclose(m->resposta) != 0) {
				m->resposta = NULL;
				return maq_fim(m, 29);
			}
			m->resposta = NULL;
			return maq_fim(m, 0);
		}
		return 0;
	}
	return maq_fim(m, 25);
}

/*
 * Bytes received from the server. Returns the count of bytes it put into saida for the server
 * (0: nothing, read more), or -1 when the exchange is over (m->resultado: 0 or an error code).
 */
static int maq_receber(Maquina *m, const char *dados, int n, char *saida, int tam)
{
	int i = 0, produzidos = 0;
	if (m->fase == M_FIM)
		return -1;
	while (i < n) {
		if (m->fase == M_RESPOSTA) {
			long k = m->tamResposta - m->recebidos;
			if (k > n - i)
				k = n - i;
			if (fwrite(dados + i, 1, k, m->resposta) != (size_t)k)
				return maq_fim(m, 29);
			m->recebidos += k;
			i += k;
			if (m->recebidos == m->tamResposta) {
				int r = fclose(m->resposta);
				m->resposta = NULL;
				return maq_fim(m, r == 0 ? 0 : 30);
			}
			continue;
		}
		if (dados[i] != '\n') {
			if (m->nlinha >= (int)sizeof m->linha - 1)
				return maq_fim(m, 25);
			m->linha[m->nlinha++] = dados[i++];
			continue;
		}
		i++;
		m->linha[m->nlinha] = 0;
		m->nlinha = 0;
		int r = maq_linha(m, saida + produzidos, tam - produzidos);
		if (r < 0)
			return -1;
		produzidos += r;
	}
	return produzidos;
}

/* ---------------------------------------------------------------------------------------------
 * TCP, with or without SOCKS
 * ------------------------------------------------------------------------------------------- */
static int codigo_errno(int e)
{
	switch (e) {
	case EAGAIN:
	case ETIMEDOUT:
		return 15;
	case ECONNREFUSED:
	case EHOSTUNREACH:
	case ENETUNREACH:
		return 16;
	default:
		return 17;
	}
}

/* Returns a connected socket, or -code. */
static int conectar_direto(const char *host, unsigned short porta)
{
	struct addrinfo dica, *lista, *a;
	char sporta[8];
	int fd = -1, erro = ECONNREFUSED;

	memset(&dica, 0, sizeof dica);
	dica.ai_family = AF_UNSPEC;
	dica.ai_socktype = SOCK_STREAM;
	snprintf(sporta, sizeof sporta, "%u", porta);
	if (getaddrinfo(host, sporta, &dica, &lista) != 0)
		return -21;
	for (a = lista; a; a = a->ai_next) {
		struct pollfd p;
		socklen_t tam = sizeof erro;
		if ((fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol)) < 0) {
			erro = errno;
			continue;
		}
		fcntl(fd, F_SETFL, O_NONBLOCK);
		if (connect(fd, a->ai_addr, a->ai_addrlen) == 0)
			erro = 0;
		else if (errno != EINPROGRESS)
			erro = errno;
		else {
			p.fd = fd;
			p.events = POLLOUT;
			if (poll(&p, 1, TEMPO_LIMITE * 1000) <= 0)
				erro = ETIMEDOUT;
			else if (getsockopt(fd, SOL_SOCKET, SO_ERROR, &erro, &tam) != 0)
				erro = errno;
		}
		if (erro == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(lista);
	if (fd < 0)
		return -codigo_errno(erro);
	struct timeval t = { TEMPO_LIMITE, 0 };
	fcntl(fd, F_SETFL, 0);
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &t, sizeof t);
	setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &t, sizeof t);
	return fd;
}

static int enviar_tudo(int fd, const char *p, int n)
{
	while (n > 0) {
		ssize_t k = send(fd, p, n, MSG_NOSIGNAL);
		if (k < 0 && errno == EINTR)
			continue;
		if (k <= 0)
			return -codigo_errno(errno);
		p += k;
		n -= k;
	}
	return 0;
}

static int ler_tudo(int fd, unsigned char *p, int n)
{
	while (n > 0) {
		ssize_t k = recv(fd, p, n, 0);
		if (k < 0 && errno == EINTR)
			continue;
		if (k < 0)
			return -codigo_errno(errno);
		if (k == 0)
			return -17;
		p += k;
		n -= k;
	}
	return 0;
}

/* Asks the proxy on fd for a connection to host:porta. Returns 0 or -code. */
static int negociar_socks(int fd, int socks5, const char *usuario, const char *senha,
		const char *host, unsigned short porta)
{
	unsigned char b[600];
	int n, r, hl = strlen(host);

	if (!socks5) {                  /* SOCKS 4: an IPv4 address, the user as USERID */
		struct addrinfo dica, *a;
		memset(&dica, 0, sizeof dica);
		dica.ai_family = AF_INET;
		dica.ai_socktype = SOCK_STREAM;
		if (getaddrinfo(host, NULL, &dica, &a) != 0)
			return -21;
		b[0] = 4; b[1] = 1; b[2] = porta >> 8; b[3] = porta & 0xff;
		memcpy(b + 4, &((struct sockaddr_in *)a->ai_addr)->sin_addr, 4);
		freeaddrinfo(a);
		n = snprintf((char *)b + 8, 256, "%s", usuario) + 9;
		if ((r = enviar_tudo(fd, (char *)b, n)) || (r = ler_tudo(fd, b, 8)))
			return r;
		return b[1] == 0x5a ? 0 : b[1] == 0x5b ? -16 : -22;
	}
	/* SOCKS 5 (RFC 1928), with user/password (RFC 1929) when a user is given */
	b[0] = 5;
	b[1] = *usuario ? 2 : 1;
	b[2] = 0;
	b[3] = 2;
	if ((r = enviar_tudo(fd, (char *)b, 2 + b[1])) || (r = ler_tudo(fd, b, 2)))
		return r;
	if (b[0] != 5 || (b[1] != 0 && !(b[1] == 2 && *usuario)))
		return -22;
	if (b[1] == 2) {
		int ul = strlen(usuario), sl = strlen(senha);
		if (ul > 255) ul = 255;
		if (sl > 255) sl = 255;
		b[0] = 1;
		b[1] = ul;
		memcpy(b + 2, usuario, ul);
		b[2 + ul] = sl;
		memcpy(b + 3 + ul, senha, sl);
		if ((r = enviar_tudo(fd, (char *)b, 3 + ul + sl)) || (r = ler_tudo(fd, b, 2)))
			return r;
		if (b[1] != 0)
			return -22;
	}
	b[0] = 5; b[1] = 1; b[2] = 0;
	if (inet_pton(AF_INET, host, b + 4) == 1) {
		b[3] = 1;
		n = 8;
	} else if (inet_pton(AF_INET6, host, b + 4) == 1) {
		b[3] = 4;
		n = 20;
	} else {
		if (hl > 255)
			return -21;
		b[3] = 3;
		b[4] = hl;
		memcpy(b + 5, host, hl);
		n = 5 + hl;
	}
	b[n++] = porta >> 8;
	b[n++] = porta & 0xff;
	if ((r = enviar_tudo(fd, (char *)b, n)) || (r = ler_tudo(fd, b, 4)))
		return r;
	if (b[0] != 5)
		return -22;
	switch (b[1]) {
	case 0:
		break;
	case 2:
		return -22;         /* not allowed by the proxy's rules */
	case 4:
		return -21;         /* host unreachable: mostly a name the proxy could not resolve */
	case 6:
		return -15;
	default:
		return -16;
	}
	n = b[3] == 1 ? 4 : b[3] == 4 ? 16 : -1;
	if (n < 0) {
		if ((r = ler_tudo(fd, b, 1)))
			return r;
		n = b[0];
	}
	return ler_tudo(fd, b, n + 2);
}

/* "host" or "host:port" (a bare IPv6 address has more than one ':'). */
static void separar_host(const char *end, char *host, size_t tam, unsigned short *porta)
{
	const char *dp = strchr(end, ':');
	*porta = PORTA_PADRAO;
	if (dp && !strchr(dp + 1, ':')) {
		snprintf(host, tam, "%.*s", (int)(dp - end), end);
		if (atoi(dp + 1) > 0)
			*porta = atoi(dp + 1);
	} else
		snprintf(host, tam, "%s", end);
}

static int conectar(const char *endereco)
{
	char host[512], sh[256], su[256], ss[256];
	unsigned short porta, sp;
	int s5, fd, r;

	separar_host(endereco, host, sizeof host, &porta);
	pthread_mutex_lock(&trava);
	snprintf(sh, sizeof sh, "%s", socks.host);
	snprintf(su, sizeof su, "%s", socks.usuario);
	snprintf(ss, sizeof ss, "%s", socks.senha);
	sp = socks.porta;
	s5 = socks.socks5;
	pthread_mutex_unlock(&trava);
	if (!*sh)
		return conectar_direto(host, porta);
	logf_(3, "ted_lib5: conectando a %s:%u pelo SOCKS%d %s:%u", host, porta, s5 ? 5 : 4, sh, sp);
	if ((fd = conectar_direto(sh, sp)) < 0)
		return fd;
	if ((r = negociar_socks(fd, s5, su, ss, host, porta)) != 0) {
		close(fd);
		return r;
	}
	return fd;
}

/* ---------------------------------------------------------------------------------------------
 * The TCP transfer (blocking; the asynchronous one runs it on its own thread)
 * ------------------------------------------------------------------------------------------- */
typedef struct {
	unsigned geracao;
	int publica;
	char host[512], uf[64], senha[21], id[128], versao[64], dir[4096], arquivo[256];
} Pedido;

static void copiar(char *dst, size_t tam, const char *s)
{
	snprintf(dst, tam, "%s", s ? s : "");
}

static void preparar(Pedido *p, const char *host, const char *uf, const char *senha, const char *id,
		const char *versao, const char *dir, const char *arquivo)
{
	memset(p, 0, sizeof *p);
	copiar(p->host, sizeof p->host, host);
	copiar(p->uf, sizeof p->uf, uf);
	if (senha)
		campo(p->senha, sizeof p->senha, senha, 20);
	copiar(p->id, sizeof p->id, id);
	copiar(p->versao, sizeof p->versao, versao);
	copiar(p->dir, sizeof p->dir, dir);
	copiar(p->arquivo, sizeof p->arquivo, arquivo);
}

static int cancelado(const Pedido *p)
{
	int c;
	if (!p->publica)
		return 0;
	pthread_mutex_lock(&trava);
	c = p->geracao != tx.geracao;
	pthread_mutex_unlock(&trava);
	return c;
}

/* Returns 0 (reply name in recibo) or an error code. */
static int transferir(Pedido *p, char *recibo, size_t tamRecibo)
{
	Maquina m;
	char *buf = malloc(TAM_BLOCO + 64), entrada[4096];
	int fd, n, r;

	if (!buf)
		return 101;
	logf_(3, "ted_lib5: transferir %s/%s para %s (%s)", p->dir, p->arquivo, p->host, p->uf);
	n = maq_iniciar(&m, p->geracao, p->publica, p->uf, p->senha, p->id, p->versao, p->dir, p->arquivo,
			buf, TAM_BLOCO + 64);
	if (n < 0) {
		free(buf);
		return -n;
	}
	fd = conectar(p->host);
	if (fd < 0) {
		maq_fechar(&m);
		free(buf);
		return -fd;
	}
	if (p->publica) {
		pthread_mutex_lock(&trava);
		if (p->geracao == tx.geracao)
			tx.sock = fd;
		pthread_mutex_unlock(&trava);
	}
	r = enviar_tudo(fd, buf, n);
	while (r == 0 && m.fase != M_FIM && !cancelado(p)) {
		ssize_t k = recv(fd, entrada, sizeof entrada, 0);
		if (k < 0 && errno == EINTR)
			continue;
		if (k <= 0) {
			r = k == 0 ? -17 : -codigo_errno(errno);
			break;
		}
		n = maq_receber(&m, entrada, k, buf, TAM_BLOCO + 64);
		if (n > 0)
			r = enviar_tudo(fd, buf, n);
	}
	if (p->publica) {
		pthread_mutex_lock(&trava);
		if (tx.sock == fd)
			tx.sock = -1;
		pthread_mutex_unlock(&trava);
	}
	close(fd);
	free(buf);
	maq_fechar(&m);
	if (r < 0)
		return -r;
	if (m.fase != M_FIM)
		return 17;                  /* cancelled: nobody reads this */
	if (m.resultado == 0)
		snprintf(recibo, tamRecibo, "%s", m.nomeResposta);
	return m.resultado;
}

static void *trabalhador(void *arg)
{
	Pedido *p = arg;
	char recibo[256] = "";
	int r = transferir(p, recibo, sizeof recibo);
	terminar(p->geracao, r, recibo);
	free(p);
	return NULL;
}

int m_spd_clnt_assincrono(const char *host, const char *uf, const char *senhaServidor, const char *idTed,
		const char *versaoTed, const char *diretorio, const char *arquivo, char *reservado)
{
	pthread_t t;
	pthread_attr_t at;
	Pedido *p = malloc(sizeof *p);
	(void)reservado;
	if (!p)
		return 101;
	preparar(p, host, uf, senhaServidor, idTed, versaoTed, diretorio, arquivo);
	p->publica = 1;
	p->geracao = comecar();
	pthread_attr_init(&at);
	pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&t, &at, trabalhador, p) != 0) {
		pthread_attr_destroy(&at);
		terminar(p->geracao, 101, "");
		free(p);
		return 101;
	}
	pthread_attr_destroy(&at);
	return 0;
}

int m_spd_clnt(const char *host, const char *uf, const char *senhaServidor, const char *idTed,
		const char *versaoTed, const char *diretorio, const char *arquivo, char *nomeRecibo, int tamNomeRecibo)
{
	Pedido p;
	char recibo[256] = "";
	int r;
	preparar(&p, host, uf, senhaServidor, idTed, versaoTed, diretorio, arquivo);
	r = transferir(&p, recibo, sizeof recibo);
	if (nomeRecibo && tamNomeRecibo > 0)
		snprintf(nomeRecibo, tamNomeRecibo, "%s", r == 0 ? recibo : "");
	logf_(3, "ted_lib5: m_spd_clnt: %d %s", r, recibo);
	return r;
}

int ver_estatistica(int *estado, int *porcentagem, int *velocidade, int *tempo, int *bytes)
{
	long ms;
	pthread_mutex_lock(&trava);
	ms = tx.estado == 1 ? agora_ms(&tx.inicio) : tx.ms;
	if (estado)
		*estado = tx.estado;
	if (porcentagem)
		*porcentagem = tx.tamanho > 0 ? (int)(tx.enviados * 100 / tx.tamanho) : (tx.estado == 3 && tx.resultado == 0 ? 100 : 0);
	if (velocidade)
		*velocidade = (int)(tx.enviados * 1000 / (ms > 0 ? ms : 1));
	if (tempo)
		*tempo = (int)(ms / 1000);
	if (bytes)
		*bytes = (int)tx.enviados;
	pthread_mutex_unlock(&trava);
	return 0;
}

int InfoTransmissao(char *saida)
{
	int r;
	pthread_mutex_lock(&trava);
	r = tx.estado == 3 ? tx.resultado : tx.estado == 1 ? 100 : 25;
	if (saida)
		strcpy(saida, r == 0 ? tx.recibo : "");
	pthread_mutex_unlock(&trava);
	return r;
}

int CancelarTransmissao(void)
{
	pthread_mutex_lock(&trava);
	if (tx.estado == 1) {
		tx.geracao++;
		tx.estado = 2;
		tx.ms = agora_ms(&tx.inicio);
		if (tx.sock >= 0)
			shutdown(tx.sock, SHUT_RDWR);
	}
	pthread_mutex_unlock(&trava);
	EventoLog(3, "ted_lib5: CancelarTransmissao");
	return 0;
}

int ObterMsgErroServidor(char *texto, int tam)
{
	if (!texto || tam <= 0)
		return 0;
	pthread_mutex_lock(&trava);
	snprintf(texto, tam, "%s", msgServidor);
	pthread_mutex_unlock(&trava);
	return 0;
}

int Informacoes_SOCKS(const char *host, short porta, short socks5, const char *usuario, const char *senha)
{
	pthread_mutex_lock(&trava);
	copiar(socks.host, sizeof socks.host, host);
	copiar(socks.usuario, sizeof socks.usuario, usuario);
	copiar(socks.senha, sizeof socks.senha, senha);
	socks.porta = (unsigned short)porta ? (unsigned short)porta : 1080;
	socks.socks5 = socks5 != 0;
	pthread_mutex_unlock(&trava);
	logf_(3, "ted_lib5: Informacoes_SOCKS(%s, %u, %s)", socks.host, socks.porta, socks5 ? "SOCKS5" : "SOCKS4");
	return 0;
}

/* ---------------------------------------------------------------------------------------------
 * The certificate path: the same machine, its bytes carried by SessaoSSL over Java's TLS socket
 * ------------------------------------------------------------------------------------------- */
static pthread_mutex_t travaSSL = PTHREAD_MUTEX_INITIALIZER;
static Maquina ssl = { .fase = M_FIM };

int m_spd_clnt_ssl(const char *host, const char *uf, const char *senhaServidor, const char *idTed,
		const char *versaoTed, const char *diretorio, const char *arquivo, char *msgInicial, int tamMsgInicial)
{
	int n;
	(void)host;
	pthread_mutex_lock(&travaSSL);
	maq_fechar(&ssl);
	unsigned g = comecar();
	n = maq_iniciar(&ssl, g, 1, uf, senhaServidor, idTed, versaoTed, diretorio, arquivo, msgInicial, tamMsgInicial);
	if (n < 0) {
		ssl.fase = M_FIM;
		terminar(g, -n, "");
		n = -1;
	}
	pthread_mutex_unlock(&travaSSL);
	return n;
}

int AnalisarMensagemRecebidaEx(const char *recebido, int tamRecebido, char *aEnviar, int tamAEnviar)
{
	int n;
	pthread_mutex_lock(&travaSSL);
	pthread_mutex_lock(&trava);
	int vale = ssl.geracao == tx.geracao;
	pthread_mutex_unlock(&trava);
	if (!vale) {                    /* cancelled, or superseded */
		maq_fim(&ssl, 17);
		n = -1;
	} else {
		n = maq_receber(&ssl, recebido, tamRecebido, aEnviar, tamAEnviar);
		if (n < 0)
			terminar(ssl.geracao, ssl.resultado, ssl.nomeResposta);
	}
	pthread_mutex_unlock(&travaSSL);
	return n;
}

/* ---------------------------------------------------------------------------------------------
 * New parameters carried by the reply to IDENTIF.TXT: its first line is "VERSAO;...", the rest
 * are the records of the server's parametros.dat, written here as the client's (plain Latin-1
 * record lines, the stand-in's "cripto" format).
 * ------------------------------------------------------------------------------------------- */
int ReceberNovosParametros(const char *arquivoRecibo, const char *destino, char *msgErro, int tam)
{
	char temp[4400], linha[4096];
	FILE *e, *s;
	int n = 0, versao = 0, ok;

	char nada[1];
	if (!msgErro || tam <= 0) {
		msgErro = nada;
		tam = 1;
	}
	msgErro[0] = 0;
	if (!arquivoRecibo || !destino || !(e = fopen(arquivoRecibo, "rb"))) {
		snprintf(msgErro, tam, "N\xe3o conseguiu abrir %s", arquivoRecibo ? arquivoRecibo : "(nulo)");
		return 1;
	}
	snprintf(temp, sizeof temp, "%s.novo", destino);
	if (!(s = fopen(temp, "wb"))) {
		fclose(e);
		snprintf(msgErro, tam, "N\xe3o conseguiu criar %s", temp);
		return 1;
	}
	while (fgets(linha, sizeof linha, e)) {
		linha[strcspn(linha, "\r\n")] = 0;
		if (n++ == 0)
			continue;               /* VERSAO;newest;flag;oldest;params */
		if (strncmp(linha, "VERSAO;", 7) == 0)
			versao = 1;
		fprintf(s, "%s\n", linha);
	}
	ok = !ferror(e);
	fclose(e);
	ok = (fclose(s) == 0) && ok;
	if (!ok || !versao) {
		remove(temp);
		snprintf(msgErro, tam, ok ? "O sistema SERVIDOR n\xe3o enviou o arquivo de par\xe2metros."
				: "Erro ao gravar %s", temp);
		return 1;
	}
	if (rename(temp, destino) != 0) {
		remove(temp);
		snprintf(msgErro, tam, "N\xe3o conseguiu substituir %s", destino);
		return 1;
	}
	EventoLog(3, "ted_lib5: ReceberNovosParametros: parametros.dat substituido");
	return 0;
}
