/*
 * Stand-in of the native library ted_lib5 (the maker's Windows DLL libted_lib5.dll), which the
 * program loads through JNA (Interface_ted_lib). This file holds the functions the Java code calls
 * other than the transfer ones (transmissao.c): log, version check, record ("cripto") files, plain
 * record files, file utilities, the generic document header and its stamp, and the stand-ins of
 * the Windows registry and of dial-up (RAS). Shared state is kept behind one mutex; nothing waits.
 *
 * Texts. Strings from Java arrive in JNA's encoding (UTF-8 here). What is stored in record files
 * and registro.txt, and every text given back to Java (which decodes ISO-8859-1), is Latin-1:
 * valid UTF-8 is converted (characters above U+00FF become '?'), anything else is kept as it is.
 *
 * Record ("cripto") files: the maker's cipher can't be had, so a record file is plain Latin-1
 * text, one record per line ending in "\n" (a "\r" before it is dropped when reading).
 *
 * Generic documents (Processamento 3 and 4) carry the header of Cabecalhos.java. Offsets from the
 * start of the file:
 *   parte1   0 VersaoLayout 2, 2 TipoClasse 12, 14 delimiter, 15 TipoDocumento 12,
 *           27 IndicacaoAutenticacao 1, 28 delimiter, 29 DescricaoDocumento 14, 43 delimiter,
 *           44 VersaoDocumento, ReleaseDocumento, ComplementoReleaseDocumento 2+2+2, 50 delimiter,
 *           51 TamanhoArquivoSaida 9, 60 delimiter, 61 DataHoraGravacaoArquivoSaida 19,
 *           80 delimiter, 81 SiglaUF_Destino 2, 83 VersaoDLL_GerarMidiaTED 2+2+2,
 *           89 Delimitador7 "\r\n" (so the first record is 89 characters long),
 *           91 AssinaturaArquivoSaida 32, 123 ChaveSeguranca 20,
 *          143 IndicadorCarimboTED 1 ('1': stamp the document once sent), 144 AreaReservada 127,
 *          271 InformacoesAdicionais 512 (the 310-byte CarimboTED at its offset 192, file offset
 *           463, blank until the document is stamped), 783 Delimitador8 "\r\n";
 *   parte2 785 TamanhoAreaParametros 9, 794 AssinaturaAreaParametros 32,
 *          826 TamanhoArquivoComprovante 9, 835 AssinaturaArquivoComprovante 32,
 *          867 SenhaMidia 20, 887 CRC_Cabecalho 8,
 *          895 "\r\n" (this stand-in's own delimiter after the layout of Cabecalhos.java);
 *   then   897 the parameter area (TamanhoAreaParametros bytes, not used by the program),
 *          the document's own receipt text (TamanhoArquivoComprovante bytes of Latin-1 lines,
 *          none when 0), then the document's data (TamanhoArquivoSaida bytes).
 * Sizes are decimal, padded with blanks or zeros; blank is 0. The signatures are the hexadecimal
 * MD5 of their part; the receipt's is checked when not blank. ChaveSeguranca, SenhaMidia, the CRC
 * and the other signatures are not checked here.
 *
 * .ENV (Encriptar): "TEDENV;<tipo>;<tamEnvelope>\n" + the envelope + the document's bytes.
 * <file>.ass (CriarAssinaturaArquivo): one line, the hexadecimal SHA-256 of <file>.
 * Log: "<name given to LigarLog>.log" ("TED.log") in the working directory.
 * Registry: registro.txt in the working directory, one "section TAB key TAB value" line per value.
 * Dial-up: the configured connections are the names in the environment variable TED_DIALUP,
 * separated by ';' (none when it is unset).
 */
#define _GNU_SOURCE
#include <errno.h>
#include <pthread.h>
#include <pwd.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>
#include <openssl/evp.h>
#include "ted_lib5.h"

#define VERSAO_LIB "5, 2, 0, 0"
#define ARQ_REGISTRO "registro.txt"

#define G_DELIM7 89
#define G_IND_CARIMBO 143
#define G_INFO 271
#define G_DELIM8 783
#define G_TAM_PARAM 785
#define G_TAM_COMPR 826
#define G_ASS_COMPR 835
#define G_DELIM9 895
#define G_FIM 897
#define TAM_INFO 512
#define G_CARIMBO (G_INFO + 192)
#define TAM_CARIMBO 310

static pthread_mutex_t trava = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static FILE *arq_log;
static int nivel_log = -1;
static FILE *arq_leitura, *arq_gravacao, *arq_binario;
static char conexao_ativa[256];

static const char *nome(const char *s)
{
	return s ? s : "";
}

/* A Latin-1 copy of s (see the top), to be freed. */
static char *latin1(const char *s)
{
	const unsigned char *p = (const unsigned char *)nome(s);
	char *r = malloc(strlen((const char *)p) + 1);
	size_t j = 0;

	while (*p) {
		unsigned cp = *p, extra = 0, k;
		if (cp >= 0x80) {
			if ((cp & 0xE0) == 0xC0) { cp &= 0x1F; extra = 1; }
			else if ((cp & 0xF0) == 0xE0) { cp &= 0x0F; extra = 2; }
			else if ((cp & 0xF8) == 0xF0) { cp &= 0x07; extra = 3; }
			else goto bruto;
			for (k = 1; k <= extra; k++) {
				if ((p[k] & 0xC0) != 0x80)
					goto bruto;
				cp = (cp << 6) | (p[k] & 0x3F);
			}
			if (cp < (extra == 1 ? 0x80u : extra == 2 ? 0x800u : 0x10000u))
				goto bruto;
		}
		r[j++] = cp <= 0xFF ? (char)cp : '?';
		p += extra + 1;
	}
	r[j] = 0;
	return r;
bruto:
	strcpy(r, nome(s));
	return r;
}

/* Writes texto into a Java buffer of tam bytes, NUL-terminated. */
static void devolver(char *buf, int tam, const char *texto)
{
	if (buf != NULL && tam > 0)
		snprintf(buf, tam, "%s", texto);
}

static void devolver_latin1(char *buf, int tam, const char *texto)
{
	char *l = latin1(texto);
	devolver(buf, tam, l);
	free(l);
}

static void sem_erro(char *buf, int tam)
{
	devolver(buf, tam, "");
}

/* Logs the message and gives it to Java in msgErro. */
static void erro(char *msgErro, int tam, const char *fmt, ...)
{
	char texto[1200];
	va_list ap;

	va_start(ap, fmt);
	vsnprintf(texto, sizeof texto, fmt, ap);
	va_end(ap);
	EventoLog(3, texto);
	devolver_latin1(msgErro, tam, texto);
}

static void hexa(const unsigned char *d, unsigned n, char *saida)
{
	for (unsigned i = 0; i < n; i++)
		sprintf(saida + 2 * i, "%02x", d[i]);
}

/* ------------------------------------------------------------------------------------- Log */

int LigarLog(const char *nomeLog, short nivel)
{
	char caminho[1024];

	pthread_mutex_lock(&trava);
	if (arq_log != NULL)
		fclose(arq_log);
	snprintf(caminho, sizeof caminho, "%s.log", nomeLog != NULL && *nomeLog ? nomeLog : "TED");
	arq_log = fopen(caminho, "a");
	nivel_log = nivel;
	pthread_mutex_unlock(&trava);
	return arq_log != NULL ? 0 : 1;
}

static void inicio_evento(int nivel)
{
	time_t t = time(NULL);
	struct tm tm;

	localtime_r(&t, &tm);
	fprintf(arq_log, "%02d/%02d/%04d %02d:%02d:%02d [%d] ", tm.tm_mday, tm.tm_mon + 1,
		tm.tm_year + 1900, tm.tm_hour, tm.tm_min, tm.tm_sec, nivel);
}

int EventoLog(int nivel, const char *msg)
{
	pthread_mutex_lock(&trava);
	if (arq_log != NULL && nivel <= nivel_log) {
		inicio_evento(nivel);
		fprintf(arq_log, "%s\n", nome(msg));
		fflush(arq_log);
	}
	pthread_mutex_unlock(&trava);
	return 0;
}

void LogMsg(int nivel, const char *dados, int tam)
{
	pthread_mutex_lock(&trava);
	if (arq_log != NULL && nivel <= nivel_log) {
		inicio_evento(nivel);
		fprintf(arq_log, "%d bytes:\n", tam > 0 ? tam : 0);
		for (int i = 0; dados != NULL && i < tam; i += 16) {
			char texto[17] = "";
			fprintf(arq_log, "  %06x ", i);
			for (int k = 0; k < 16 && i + k < tam; k++) {
				unsigned char c = dados[i + k];
				fprintf(arq_log, " %02x", c);
				texto[k] = c >= 32 && c < 127 ? c : '.';
			}
			fprintf(arq_log, "%*s  %s\n", tam - i < 16 ? 3 * (16 - (tam - i)) : 0, "", texto);
		}
		fflush(arq_log);
	}
	pthread_mutex_unlock(&trava);
}

/* ------------------------------------------------------------------------------------- Versão */

static int ler_versao(const char *s, int v[4])
{
	return s != NULL && sscanf(s, "%d%*[ ,.]%d%*[ ,.]%d%*[ ,.]%d", &v[0], &v[1], &v[2], &v[3]) == 4;
}

/* 0 when this library is at least versaoMinima, 1 (with its version) when older, -1 on error. */
int VerificarVersaoDLL(const char *arquivo, const char *versaoMinima, char *versaoEncontrada,
		       int tamVersao, char *msgErro, int tamMsgErro)
{
	int minima[4], propria[4], i;

	(void)arquivo;
	sem_erro(msgErro, tamMsgErro);
	devolver(versaoEncontrada, tamVersao, VERSAO_LIB);
	ler_versao(VERSAO_LIB, propria);
	if (!ler_versao(versaoMinima, minima)) {
		erro(msgErro, tamMsgErro, "Versão mínima da biblioteca inválida: \"%s\".", nome(versaoMinima));
		return -1;
	}
	for (i = 0; i < 4 && propria[i] == minima[i]; i++)
		;
	return i < 4 && propria[i] < minima[i] ? 1 : 0;
}

/* ------------------------------------------------------------------ Arquivos de registros */

/* Opens arquivo in a slot, closing what the slot held. */
static int abrir(FILE **slot, const char *arquivo, const char *modo, char *msgErro, int tam)
{
	int r = 0;

	pthread_mutex_lock(&trava);
	if (*slot != NULL)
		fclose(*slot);
	*slot = arquivo != NULL ? fopen(arquivo, modo) : NULL;
	if (*slot == NULL) {
		erro(msgErro, tam, "Não conseguiu %s o arquivo %s: %s", *modo == 'r' ? "abrir" : "criar",
		     nome(arquivo), arquivo != NULL ? strerror(errno) : "nome nulo");
		r = 1;
	} else
		sem_erro(msgErro, tam);
	pthread_mutex_unlock(&trava);
	return r;
}

static int fechar(FILE **slot)
{
	int r = 0;

	pthread_mutex_lock(&trava);
	if (*slot != NULL)
		r = fclose(*slot);
	*slot = NULL;
	pthread_mutex_unlock(&trava);
	return r != 0;
}

/* Reads the next line of f into buf (at most tam bytes), without its "\n" nor the "\r" before
   it: 1 with *lidos set, 0 at the end of the file, -1 on error (with msgErro). */
static int ler_linha(FILE *f, char *buf, int tam, char *msgErro, int tamMsg, int *lidos, int registros)
{
	char *linha = NULL;
	size_t cap = 0;
	ssize_t n;
	int r = 1;

	*lidos = 0;
	sem_erro(msgErro, tamMsg);
	if (f == NULL) {
		erro(msgErro, tamMsg, "Nenhum arquivo aberto para leitura.");
		return -1;
	}
	n = getline(&linha, &cap, f);
	if (n < 0) {
		r = ferror(f) ? -1 : 0;
		if (r < 0)
			erro(msgErro, tamMsg, "Erro ao ler o arquivo: %s", strerror(errno));
	} else {
		if (n > 0 && linha[n - 1] == '\n')
			n--;
		if (n > 0 && linha[n - 1] == '\r')
			n--;
		if (registros && memchr(linha, 0, n) != NULL) {
			erro(msgErro, tamMsg, "O arquivo não é um arquivo de registros do TED.");
			r = -1;
		} else {
			if (n > tam) {
				EventoLog(0, "Registro maior que o espaço para lê-lo: foi truncado.");
				n = tam > 0 ? tam : 0;
			}
			memcpy(buf, linha, n);
			if (n < tam)
				buf[n] = 0;
			*lidos = n;
		}
	}
	free(linha);
	return r;
}

/* ler_linha on the file of a slot, under the lock; lidos may be NULL. */
static int ler_slot(FILE **slot, char *buf, int tam, char *msgErro, int tamMsg, int *lidos, int registros)
{
	int n, r;

	pthread_mutex_lock(&trava);
	r = ler_linha(*slot, buf, tam, msgErro, tamMsg, &n, registros);
	pthread_mutex_unlock(&trava);
	if (lidos != NULL)
		*lidos = n;
	return r;
}

/* One record of the read slot: 0 with it, non-zero at the end (msgErro "") or on error. */
static int ler_registro(char *buf, int tam, char *msgErro, int tamMsg, int *lidos)
{
	return ler_slot(&arq_leitura, buf, tam, msgErro, tamMsg, lidos, 1) != 1;
}

static int gravar_registro(const char *linha, char *msgErro, int tam)
{
	char *l = latin1(linha);
	int r = 0;

	pthread_mutex_lock(&trava);
	sem_erro(msgErro, tam);
	if (arq_gravacao == NULL) {
		erro(msgErro, tam, "Nenhum arquivo aberto para gravação.");
		r = 1;
	} else if (fputs(l, arq_gravacao) < 0 || fputc('\n', arq_gravacao) < 0) {
		erro(msgErro, tam, "Erro ao gravar o registro: %s", strerror(errno));
		r = 1;
	}
	pthread_mutex_unlock(&trava);
	free(l);
	return r;
}

int AbrirArquivoCripto(const char *arquivo, char *msgErro, int tam)
{
	return abrir(&arq_leitura, arquivo, "rb", msgErro, tam);
}

int LerArquivoCripto(char *buf, int tam, char *msgErro, int tamMsg, int *lidos)
{
	return ler_registro(buf, tam, msgErro, tamMsg, lidos);
}

int LerArquivoAgenda(char *buf, int tam, char *msgErro, int tamMsg, int *lidos)
{
	return ler_registro(buf, tam, msgErro, tamMsg, lidos);
}

int FecharArquivoCripto(void)
{
	return fechar(&arq_leitura);
}

int CriarArquivoEncripto(const char *arquivo, char *msgErro, int tam)
{
	return abrir(&arq_gravacao, arquivo, "wb", msgErro, tam);
}

int GravarArquivoEncripto(const char *linha, char *msgErro, int tam)
{
	return gravar_registro(linha, msgErro, tam);
}

int GravarArquivoAgenda(const char *linha, char *msgErro, int tam)
{
	return gravar_registro(linha, msgErro, tam);
}

int FecharArquivoEncripto(void)
{
	return fechar(&arq_gravacao);
}

/* Plain files read line by line: 1 per line, 0 at the end, -1 on error. */
int AbrirArquivoBinario(const char *arquivo, char *msgErro, int tam)
{
	return abrir(&arq_binario, arquivo, "rb", msgErro, tam);
}

int LerRegistroArquivo(char *buf, int tam, char *msgErro, int tamMsg, int *lidos)
{
	return ler_slot(&arq_binario, buf, tam, msgErro, tamMsg, lidos, 0);
}

int FecharArquivoBinario(void)
{
	return fechar(&arq_binario);
}

/* ------------------------------------------------------------------------------- Arquivos */

int ObterTamanhoArquivo(const char *arquivo, int *alta, int *baixa, char *msgErro, int tam)
{
	struct stat st;

	sem_erro(msgErro, tam);
	if (arquivo == NULL || stat(arquivo, &st) != 0) {
		erro(msgErro, tam, "Não conseguiu obter o tamanho de %s: %s", nome(arquivo),
		     arquivo != NULL ? strerror(errno) : "nome nulo");
		return 1;
	}
	if (alta != NULL)
		*alta = (int)((uint64_t)st.st_size >> 32);
	if (baixa != NULL)
		*baixa = (int)(uint32_t)st.st_size;
	return 0;
}

/* Copies the rest of e into s: 0, or -1 on a read or write error. */
static int despejar(FILE *e, FILE *s)
{
	char bloco[16384];
	size_t n;

	while ((n = fread(bloco, 1, sizeof bloco, e)) > 0)
		if (fwrite(bloco, 1, n, s) != n)
			return -1;
	return ferror(e) ? -1 : 0;
}

/* Opens origem to read and creates destino: 0, or 1 with msgErro and nothing left open. */
static int abrir_par(const char *origem, const char *destino, FILE **e, FILE **s, char *msgErro, int tam)
{
	if ((*e = fopen(origem, "rb")) == NULL) {
		erro(msgErro, tam, "Não conseguiu abrir %s: %s", origem, strerror(errno));
		return 1;
	}
	if ((*s = fopen(destino, "wb")) == NULL) {
		erro(msgErro, tam, "Não conseguiu criar %s: %s", destino, strerror(errno));
		fclose(*e);
		return 1;
	}
	return 0;
}

static int copiar(const char *origem, const char *destino, char *msgErro, int tam)
{
	struct stat a, b;
	FILE *e, *s;
	int r;

	if (origem == NULL || destino == NULL) {
		erro(msgErro, tam, "Nome de arquivo nulo.");
		return 1;
	}
	if (stat(origem, &a) == 0 && stat(destino, &b) == 0 && a.st_dev == b.st_dev && a.st_ino == b.st_ino) {
		erro(msgErro, tam, "%s e %s são o mesmo arquivo.", origem, destino);
		return 1;
	}
	if (abrir_par(origem, destino, &e, &s, msgErro, tam) != 0)
		return 1;
	r = despejar(e, s);
	if (fclose(s) != 0)
		r = -1;
	fclose(e);
	if (r != 0) {
		erro(msgErro, tam, "Erro ao copiar %s para %s: %s", origem, destino, strerror(errno));
		unlink(destino);
		return 1;
	}
	return 0;
}

int CopiarArquivo(const char *origem, const char *destino, int falharSeExistir, char *msgErro, int tam)
{
	sem_erro(msgErro, tam);
	if (falharSeExistir && destino != NULL && access(destino, F_OK) == 0) {
		erro(msgErro, tam, "O arquivo %s já existe.", destino);
		return 1;
	}
	return copiar(origem, destino, msgErro, tam);
}

int MoverArquivo(const char *origem, const char *destino, char *msgErro, int tam)
{
	sem_erro(msgErro, tam);
	if (origem != NULL && destino != NULL && rename(origem, destino) == 0)
		return 0;
	if (origem == NULL || destino == NULL || errno != EXDEV) {
		erro(msgErro, tam, "Não conseguiu mover %s para %s: %s", nome(origem), nome(destino),
		     origem != NULL && destino != NULL ? strerror(errno) : "nome nulo");
		return 1;
	}
	if (copiar(origem, destino, msgErro, tam) != 0)
		return 1;
	unlink(origem);
	return 0;
}

/* User, computer, system and an id of this machine (8 hexadecimal digits). */
int InformacoesAdicionais(char *usuario, int tamUsuario, char *computador, int tamComputador,
			  char *sistema, int tamSistema, char *serial, int tamSerial, char *msgErro, int tam)
{
	char texto[300] = "", id[9] = "";
	struct passwd pw, *ppw = NULL;
	struct utsname u;
	FILE *f;

	sem_erro(msgErro, tam);
	if (getpwuid_r(geteuid(), &pw, texto, sizeof texto, &ppw) == 0 && ppw != NULL)
		devolver_latin1(usuario, tamUsuario, ppw->pw_name);
	else
		devolver_latin1(usuario, tamUsuario, nome(getenv("USER")));
	if (gethostname(texto, sizeof texto - 1) != 0)
		strcpy(texto, "localhost");
	texto[sizeof texto - 1] = 0;
	devolver_latin1(computador, tamComputador, texto);
	if (uname(&u) != 0) {
		erro(msgErro, tam, "Não conseguiu identificar o sistema: %s", strerror(errno));
		return 1;
	}
	snprintf(texto, sizeof texto, "%s %s", u.sysname, u.release);
	devolver_latin1(sistema, tamSistema, texto);
	if ((f = fopen("/etc/machine-id", "r")) != NULL) {
		if (fscanf(f, "%8[0-9a-fA-F]", id) != 1)
			id[0] = 0;
		fclose(f);
	}
	if (strlen(id) < 8)
		snprintf(id, sizeof id, "%08lx", (unsigned long)gethostid() & 0xFFFFFFFFul);
	for (char *p = id; *p; p++)
		if (*p >= 'a' && *p <= 'f')
			*p -= 'a' - 'A';
	devolver(serial, tamSerial, id);
	return 0;
}

/* The hexadecimal MD5 of the text, 32 characters without a terminator. */
int ObterAssinaturaMD5(const char *texto, int tamTexto, char *saida, int tamSaida)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned n = 0;
	char hex[2 * EVP_MAX_MD_SIZE + 1];
	char *l = latin1(texto);
	size_t tam = strlen(l);
	int r = 1;

	if (tamTexto >= 0 && (size_t)tamTexto < tam)
		tam = tamTexto;
	if (saida != NULL && EVP_Digest(l, tam, md, &n, EVP_md5(), NULL)) {
		hexa(md, n, hex);
		memcpy(saida, hex, tamSaida < 32 ? (tamSaida > 0 ? tamSaida : 0) : 32);
		r = 0;
	}
	free(l);
	return r;
}

/* Writes destino: "TEDENV;<tipo>;<tamEnvelope>\n", the envelope, then the file origem. */
int Encriptar(short tipo, const char *envelope, short tamEnvelope, const char *origem,
	      const char *destino, char *msgErro, int tam)
{
	FILE *e, *s;
	int r;

	sem_erro(msgErro, tam);
	if (tamEnvelope < 0 || (tamEnvelope > 0 && envelope == NULL) || origem == NULL || destino == NULL) {
		erro(msgErro, tam, "Encriptar: argumentos inválidos (envelope de %d bytes).", tamEnvelope);
		return 1;
	}
	if (abrir_par(origem, destino, &e, &s, msgErro, tam) != 0)
		return 1;
	r = fprintf(s, "TEDENV;%d;%d\n", tipo, tamEnvelope) < 0
	    || fwrite(envelope, 1, tamEnvelope, s) != (size_t)tamEnvelope || despejar(e, s) != 0;
	if (fclose(s) != 0)
		r = 1;
	fclose(e);
	if (r) {
		erro(msgErro, tam, "Erro ao gravar %s: %s", destino, strerror(errno));
		unlink(destino);
	}
	return r;
}

/* Writes <arquivo>.ass: the hexadecimal SHA-256 of arquivo and a newline. */
int CriarAssinaturaArquivo(const char *arquivo, char *msgErro, int tam)
{
	unsigned char md[EVP_MAX_MD_SIZE], bloco[16384];
	char hex[2 * EVP_MAX_MD_SIZE + 1], caminho[4200];
	unsigned n = 0;
	size_t lidos;
	EVP_MD_CTX *ctx;
	FILE *f, *s;
	int r;

	sem_erro(msgErro, tam);
	if (arquivo == NULL || (f = fopen(arquivo, "rb")) == NULL) {
		erro(msgErro, tam, "Não conseguiu abrir %s: %s", nome(arquivo), arquivo != NULL ? strerror(errno) : "nome nulo");
		return 1;
	}
	ctx = EVP_MD_CTX_new();
	r = ctx == NULL || !EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
	while (!r && (lidos = fread(bloco, 1, sizeof bloco, f)) > 0)
		r = !EVP_DigestUpdate(ctx, bloco, lidos);
	r = r || ferror(f) || !EVP_DigestFinal_ex(ctx, md, &n);
	EVP_MD_CTX_free(ctx);
	fclose(f);
	if (r) {
		erro(msgErro, tam, "Não conseguiu calcular a assinatura de %s.", arquivo);
		return 1;
	}
	hexa(md, n, hex);
	snprintf(caminho, sizeof caminho, "%s.ass", arquivo);
	if ((s = fopen(caminho, "w")) == NULL || fprintf(s, "%s\n", hex) < 0 || fclose(s) != 0) {
		erro(msgErro, tam, "Não conseguiu gravar %s: %s", caminho, strerror(errno));
		return 1;
	}
	return 0;
}

/* ------------------------------------------------------------------- Documento genérico */

/* Reads the header (G_FIM bytes) of the generic document f: NULL, or what is wrong with it. */
static const char *ler_cabecalho(FILE *f, char cab[G_FIM], long *tamArquivo)
{
	if (fseek(f, 0, SEEK_END) != 0 || (*tamArquivo = ftell(f)) < 0)
		return "não conseguiu lê-lo";
	rewind(f);
	if (*tamArquivo < G_FIM || fread(cab, 1, G_FIM, f) != G_FIM)
		return "o cabeçalho do documento está incompleto";
	if (memcmp(cab + G_DELIM7, "\r\n", 2) || memcmp(cab + G_DELIM8, "\r\n", 2) || memcmp(cab + G_DELIM9, "\r\n", 2))
		return "o cabeçalho do documento é inválido";
	return NULL;
}

/* A 9-character size field (blank = 0), or -1. */
static long tamanho_campo(const char *campo)
{
	char t[10], *fim;
	long v;

	memcpy(t, campo, 9);
	t[9] = 0;
	v = strtol(t, &fim, 10);
	while (*fim == ' ')
		fim++;
	return *fim || v < 0 ? -1 : v;
}

/* Whether the 32-character signature field is blank or the MD5 of the data. */
static int assinatura_confere(const char *campo, const char *dados, long n)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned tam = 0;
	char hex[2 * EVP_MAX_MD_SIZE + 1];

	if (strspn(campo, " ") >= 32)
		return 1;
	if (!EVP_Digest(dados, n, md, &tam, EVP_md5(), NULL))
		return 0;
	hexa(md, tam, hex);
	return strncasecmp(campo, hex, 32) == 0;
}

/* Writes the receipt text, line by line, as the record file <dir>/<arquivo>. */
static int gravar_comprovante(const char *dir, const char *arquivo, const char *texto, long n, char *msgErro, int tam)
{
	char caminho[4200];
	FILE *s;
	long i, ini = 0, fim;
	int r = 0;

	snprintf(caminho, sizeof caminho, "%s/%s", dir != NULL ? dir : ".", nome(arquivo));
	if ((s = fopen(caminho, "wb")) == NULL) {
		erro(msgErro, tam, "Não conseguiu criar %s: %s", caminho, strerror(errno));
		return 1;
	}
	for (i = 0; i <= n; i++) {
		if (i < n && texto[i] != '\n')
			continue;
		fim = i > ini && texto[i - 1] == '\r' ? i - 1 : i;
		if (i < n || fim > ini)
			r |= fwrite(texto + ini, 1, fim - ini, s) != (size_t)(fim - ini) || fputc('\n', s) == EOF;
		ini = i + 1;
	}
	if (fclose(s) != 0 || r) {
		erro(msgErro, tam, "Erro ao gravar %s: %s", caminho, strerror(errno));
		return 1;
	}
	return 0;
}

/* The flags and the 512-byte area of a generic document's header; its receipt text, if any,
   becomes the record file <dirSaida>/<nomeComprovante>. */
int LerCabecalhoGenerico(const char *arquivo, const char *nomeComprovante, const char *dirSaida,
			 short *temComprovante, short *deveCarimbar, char *info, char *msgErro, int tam)
{
	char cab[G_FIM], *texto = NULL;
	const char *problema;
	long tamArquivo, tamParam = 0, tamCompr = 0;
	int r = 1;
	FILE *f;

	sem_erro(msgErro, tam);
	if (arquivo == NULL || (f = fopen(arquivo, "rb")) == NULL) {
		erro(msgErro, tam, "Não conseguiu abrir %s: %s", nome(arquivo), arquivo != NULL ? strerror(errno) : "nome nulo");
		return 1;
	}
	pthread_mutex_lock(&trava);
	problema = ler_cabecalho(f, cab, &tamArquivo);
	if (problema == NULL) {
		tamParam = tamanho_campo(cab + G_TAM_PARAM);
		tamCompr = tamanho_campo(cab + G_TAM_COMPR);
		if (tamParam < 0 || tamCompr < 0 || G_FIM + tamParam + tamCompr > tamArquivo)
			problema = "os tamanhos do cabeçalho do documento são inválidos";
	}
	if (problema == NULL && tamCompr > 0) {
		if ((texto = malloc(tamCompr)) == NULL || fseek(f, G_FIM + tamParam, SEEK_SET) != 0
		    || fread(texto, 1, tamCompr, f) != (size_t)tamCompr)
			problema = "não conseguiu ler o comprovante do documento";
		else if (!assinatura_confere(cab + G_ASS_COMPR, texto, tamCompr))
			problema = "o comprovante do documento foi alterado (assinatura inválida)";
	}
	fclose(f);
	if (problema != NULL)
		erro(msgErro, tam, "Arquivo %s: %s.", arquivo, problema);
	else if (tamCompr == 0 || gravar_comprovante(dirSaida, nomeComprovante, texto, tamCompr, msgErro, tam) == 0) {
		if (temComprovante != NULL)
			*temComprovante = tamCompr > 0;
		if (deveCarimbar != NULL)
			*deveCarimbar = cab[G_IND_CARIMBO] == '1';
		if (info != NULL)
			memcpy(info, cab + G_INFO, TAM_INFO);
		r = 0;
	}
	pthread_mutex_unlock(&trava);
	free(texto);
	return r;
}

/* Writes the 310-byte stamp into the document's header: 0 ok, 1 failed, 2 failed but worth
   retrying (the file could not be opened or written). */
int GravarCarimboGenerico(const char *arquivo, const char *carimbo, char *msgErro, int tam)
{
	char cab[G_FIM], *c = latin1(carimbo);
	const char *problema;
	long tamArquivo;
	int r = 0;
	FILE *f;

	sem_erro(msgErro, tam);
	if (strlen(c) != TAM_CARIMBO) {
		erro(msgErro, tam, "O carimbo de transmissão tem %d caracteres em vez de %d.", (int)strlen(c), TAM_CARIMBO);
		free(c);
		return 1;
	}
	pthread_mutex_lock(&trava);
	if (arquivo == NULL || (f = fopen(arquivo, "r+b")) == NULL) {
		erro(msgErro, tam, "Não conseguiu abrir %s para gravação: %s", nome(arquivo), arquivo != NULL ? strerror(errno) : "nome nulo");
		r = arquivo != NULL ? 2 : 1;
	} else {
		if ((problema = ler_cabecalho(f, cab, &tamArquivo)) != NULL) {
			erro(msgErro, tam, "Arquivo %s: %s.", arquivo, problema);
			r = 1;
		} else if (fseek(f, G_CARIMBO, SEEK_SET) != 0 || fwrite(c, 1, TAM_CARIMBO, f) != TAM_CARIMBO
			   || fflush(f) != 0 || fsync(fileno(f)) != 0) {
			erro(msgErro, tam, "Erro ao gravar o carimbo em %s: %s", arquivo, strerror(errno));
			r = 2;
		}
		if (fclose(f) != 0 && r == 0) {
			erro(msgErro, tam, "Erro ao gravar o carimbo em %s: %s", arquivo, strerror(errno));
			r = 2;
		}
	}
	pthread_mutex_unlock(&trava);
	free(c);
	return r;
}

/* ------------------------------------------------------------------------------- Registry */

/* The value of a "section TAB key TAB value" line when it is that section's key, else NULL. */
static const char *valor_da_linha(const char *linha, const char *secao, const char *chave)
{
	size_t s = strlen(secao), k = strlen(chave);

	if (strncmp(linha, secao, s) != 0 || linha[s] != '\t' || strncmp(linha + s + 1, chave, k) != 0 || linha[s + 1 + k] != '\t')
		return NULL;
	return linha + s + k + 2;
}

/* 0 with the stored value, 1 when there is none. */
int LerDoRegistry(const char *secao, const char *chave, char *valor, int tamValor)
{
	char *s = latin1(secao), *k = latin1(chave), *linha = NULL;
	const char *v;
	size_t cap = 0;
	ssize_t n;
	int r = 1;
	FILE *f;

	pthread_mutex_lock(&trava);
	if ((f = fopen(ARQ_REGISTRO, "r")) != NULL) {
		while (r && (n = getline(&linha, &cap, f)) >= 0) {
			if (n > 0 && linha[n - 1] == '\n')
				linha[n - 1] = 0;
			if ((v = valor_da_linha(linha, s, k)) != NULL) {
				devolver(valor, tamValor, v);
				r = 0;
			}
		}
		fclose(f);
	}
	pthread_mutex_unlock(&trava);
	free(linha);
	free(s);
	free(k);
	return r;
}

/* Stores (section, key) = value; a NULL value removes the key. */
int GravarNoRegistry(const char *secao, const char *chave, const char *valor)
{
	char *s = latin1(secao), *k = latin1(chave), *v = latin1(valor), *linha = NULL;
	size_t cap = 0;
	int r;
	FILE *f, *novo;

	pthread_mutex_lock(&trava);
	r = (novo = fopen(ARQ_REGISTRO ".novo", "w")) == NULL;
	if (!r && (f = fopen(ARQ_REGISTRO, "r")) != NULL) {
		while (getline(&linha, &cap, f) >= 0)
			if (valor_da_linha(linha, s, k) == NULL)
				fputs(linha, novo);
		fclose(f);
	}
	if (!r && valor != NULL)
		fprintf(novo, "%s\t%s\t%s\n", s, k, v);
	if (!r)
		r = fclose(novo) != 0 || rename(ARQ_REGISTRO ".novo", ARQ_REGISTRO) != 0;
	if (r)
		EventoLog(0, "Não conseguiu gravar " ARQ_REGISTRO ".");
	pthread_mutex_unlock(&trava);
	free(linha);
	free(s);
	free(k);
	free(v);
	return r;
}

/* ------------------------------------------------------------------------------- Dial-up */

/* Whether nome is one of the connections named in TED_DIALUP. */
static int conexao_existe(const char *nomeConexao)
{
	const char *lista = getenv("TED_DIALUP"), *fim;
	size_t n = strlen(nome(nomeConexao)), t;

	while (n > 0 && lista != NULL && *lista) {
		fim = strchr(lista, ';');
		t = fim != NULL ? (size_t)(fim - lista) : strlen(lista);
		if (t == n && strncmp(lista, nomeConexao, n) == 0)
			return 1;
		lista = fim != NULL ? fim + 1 : NULL;
	}
	return 0;
}

/* The connection names separated by ';' in buf, *bytes long: their count, or -1. */
int ListarProvedoresConfigurados(char *buf, int tamBuf, int *bytes, char *msgErro, int tam)
{
	char *lista = latin1(getenv("TED_DIALUP")), *saida = malloc(strlen(lista) + 1), *p, *resto = NULL;
	int n = 0, quantas = 0;

	sem_erro(msgErro, tam);
	for (p = strtok_r(lista, ";", &resto); p != NULL; p = strtok_r(NULL, ";", &resto)) {
		if (quantas++)
			saida[n++] = ';';
		memcpy(saida + n, p, strlen(p));
		n += strlen(p);
	}
	if (n > tamBuf) {
		erro(msgErro, tam, "A lista de conexões Dial-Up não cabe em %d bytes.", tamBuf);
		quantas = -1;
		n = 0;
	}
	if (n > 0)
		memcpy(buf, saida, n);
	if (bytes != NULL)
		*bytes = n;
	free(saida);
	free(lista);
	return quantas;
}

static void conexao_desconhecida(const char *nomeConexao, char *msgErro, int tam)
{
	erro(msgErro, tam, "A conexão Dial-Up \"%s\" não está configurada.", nome(nomeConexao));
}

int ConectarProvedor(const char *nomeConexao, char *msgErro, int tam)
{
	sem_erro(msgErro, tam);
	if (!conexao_existe(nomeConexao)) {
		conexao_desconhecida(nomeConexao, msgErro, tam);
		return 1;
	}
	pthread_mutex_lock(&trava);
	snprintf(conexao_ativa, sizeof conexao_ativa, "%s", nomeConexao);
	pthread_mutex_unlock(&trava);
	EventoLog(3, "Conexão Dial-Up estabelecida.");
	return 0;
}

/* 0 with *conectado and a status text, 2 for an unknown connection. */
int ObterEstadoConexao(const char *nomeConexao, int *conectado, char *status, int tamStatus, char *msgErro, int tam)
{
	char texto[300];
	int sim;

	sem_erro(msgErro, tam);
	if (!conexao_existe(nomeConexao)) {
		conexao_desconhecida(nomeConexao, msgErro, tam);
		return 2;
	}
	pthread_mutex_lock(&trava);
	sim = strcmp(conexao_ativa, nomeConexao) == 0;
	pthread_mutex_unlock(&trava);
	if (conectado != NULL)
		*conectado = sim;
	snprintf(texto, sizeof texto, "%s %s.", sim ? "Conectado por" : "Desconectado de", nomeConexao);
	devolver_latin1(status, tamStatus, texto);
	return 0;
}

int DesconectarProvedor(const char *nomeConexao, char *msgErro, int tam)
{
	sem_erro(msgErro, tam);
	pthread_mutex_lock(&trava);
	if (nomeConexao != NULL && strcmp(conexao_ativa, nomeConexao) == 0)
		conexao_ativa[0] = 0;
	pthread_mutex_unlock(&trava);
	return 0;
}
