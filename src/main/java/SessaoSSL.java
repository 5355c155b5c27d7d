/*
 * Runs one TLS transmission session on its own thread. It finds the configured server CNPJ for the
 * selected SEFA entry and has the native library build the initial message. It then loads client
 * keys from the Windows certificate store and trust anchors from a truststore file, and connects
 * to port 8017. After the handshake it reads a CNPJ from the server certificate's subject
 * alternative names and stops unless that value contains the configured one. It then sends the
 * initial message and loops, handing each received block to AnalisarMensagemRecebidaEx and writing
 * back any reply. State is shared through static fields and Enviar.InfoUpload, where every early
 * return records severity 4; tms and km must be set before getSSLSocketFactory runs.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Thread que executa a sessão SSL de transmissão com o TED_SERVER
 */

class SessaoSSL extends Thread {
	private static final String svn_id = "Acme Sistemas. $Id: SessaoSSL.java 6123 2015-07-14 08:46:30Z admin $";
	/**
	 * Password that getTrustManagers uses to open the truststore file named by ArqTrustStore.
	 */
	static String trustStorePassword = "<TRUSTSTORE_PASSWORD>";
	/**
	 * File name of the truststore, resolved against Global.DiretorioCorrente in getTrustManagers;
	 * if it is missing, error 621 ends the session.
	 */
	static String ArqTrustStore = "cacert";
	/**
	 * Set at the start of run and cleared on every exit path, normal or failed, so isRunning
	 * reports whether a session thread is still working.
	 */
	static boolean EmExecucao = false;
	/**
	 * Filled only by getTrustManagers when it returns null; run then copies it into
	 * Enviar.InfoUpload.MsgErro.
	 */
	static String MsgErro;
	/**
	 * The native library writes the opening message into this buffer, and its full length of 1000
	 * is passed as the capacity.
	 */
	static byte[] MsgInicial=new byte[1000];
	/**
	 * Byte count returned by m_spd_clnt_ssl. A negative value aborts with error 614; otherwise
	 * only this prefix of MsgInicial is logged and sent.
	 */
	static int TamMsgInicial;
	/**
	 * The receive and transmit buffers in run are twice this size, 20000 bytes each.
	 */
	static int TAM_MAX_MSG=10000;
	/**
	 * Static, so stdout redirection and the LendoStdout reader thread are set up at most once per
	 * JVM, even across several sessions.
	 */
	static boolean PrimeiraVez=true;
	/**
	 * Key managers built from the Windows store in run; getSSLSocketFactory may replace X509
	 * entries in this same array with AliasForcingKeyManager wrappers.
	 */
	static KeyManager[] km;
	/**
	 * Trust managers built from the truststore file; a null result from getTrustManagers makes run
	 * abort.
	 */
	static TrustManager[] tms;

	public SessaoSSL(String nome) {
		super(nome);
	}

	/**
	 * @see Thread#run()
	 */
	public void run() {
		int nT;
		
		// Zero-filled 20 bytes are used as the password when the configured SenhaTedServer is
		// empty; otherwise it is replaced by the string's bytes in the platform charset.
		byte[] SenhaTedServerInterno=new byte[20];
		Principal.ted_lib.EventoLog(3," SessaoSSL() - inicio");
		EmExecucao=true;
		Enviar.InfoUpload.MsgErro="";
		Arrays.fill(MsgInicial,(byte)0);
		Arrays.fill(SenhaTedServerInterno,(byte)0);
		if (!parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).SenhaTedServer.equals("")) {
			SenhaTedServerInterno=parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).SenhaTedServer.getBytes();
		}
		String CNPJ_Servidor="";
		String SEFA=parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).SEFA;
		Principal.ted_lib.EventoLog(3," SessaoSSL() - SEFAZ selecionada: "+SEFA);
		String NomeUF="";
		String Orgao="";
		// Linear search for the first SEFA entry whose UF equals the selected code. The CNPJ has
		// '.', '/' and '-' removed, so "12.345.678/0001-90" becomes "12345678000190", the digit
		// form later searched in the certificate. Orgao and NomeUF are only used to build error
		// messages.
		for (int indiceSefa=0; indiceSefa<parametros.SEFA.size(); indiceSefa++) {
			if (parametros.SEFA.get(indiceSefa).UF.equals(SEFA)) {
				CNPJ_Servidor=parametros.SEFA.get(indiceSefa).CNPJ;
				if (CNPJ_Servidor==null) {
					Enviar.InfoUpload.GravidadeErro=4;
					Enviar.InfoUpload.MsgErro="Erro interno 613: N\u00e3o foi configurado o CNPJ para a SEFAZ-"+parametros.SEFA.get(indiceSefa).UF+" no arquivo de par\u00e2metros!";
					EmExecucao=false;
					Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
					return;
				}
				CNPJ_Servidor=CNPJ_Servidor.replaceAll("[./-]", "");
				Orgao=parametros.SEFA.get(indiceSefa).Orgao;
				NomeUF=parametros.DadoUF.get(parametros.SEFA.get(indiceSefa).IndiceUF).Nome;
				break;
			}
		}
		// Reached when no entry matched the UF, or the configured CNPJ held nothing but
		// punctuation. Because of this check, CNPJ_Servidor is never empty later on.
		if (CNPJ_Servidor.equals("")) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 613: N\u00e3o foi configurado o CNPJ para a SEFAZ-"+SEFA+" no arquivo de par\u00e2metros!";
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}

		// Obtém a mensagem inicial que será enviada ao servidor
		Principal.ted_lib.EventoLog(3," Chamando m_spd_clnt_sslSessaoSSL(\n"+
		                            "Maquina: "+parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).EndTransmissao+"\n"+
		                            "UF: "+parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).SEFA+"\n"+
		                            "SenhaTedServer: "+SenhaTedServerInterno.toString()+"\n"+
			                        "id_ted: "+Enviar.InfoUpload.id_ted+"\n"+
			                        "versao_ted: "+Enviar.InfoUpload.versao_ted+"\n"+
			                        "diretorio: "+Enviar.InfoUpload.DiretorioArq_SSL+"\n"+
			                        "Arquivo: "+Enviar.InfoUpload.NomeArq_SSL+"\n"+
			                        "Msg: "+MsgInicial.toString()+"\n"+
			                        "TamMsg: "+MsgInicial.length);
		// The library fills MsgInicial up to MsgInicial.length and returns the number of bytes
		// written; a negative return means it failed.
		TamMsgInicial=Principal.ted_lib.m_spd_clnt_ssl(
			parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).EndTransmissao,
			parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).SEFA, // UF
			SenhaTedServerInterno,Enviar.InfoUpload.id_ted, Enviar.InfoUpload.versao_ted,
			Enviar.InfoUpload.DiretorioArq_SSL, Enviar.InfoUpload.NomeArq_SSL, MsgInicial, MsgInicial.length);
		if (TamMsgInicial<0) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 614";
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}		
		// Capture is turned on when the JVM was started with a -Djavax.net.debug option, or with a
		// JDWP agent, which also forces the debug level to "all". The JSSE debug trace goes to
		// System.out, so it has to be piped to be logged.
		boolean CapturarStdout=false;
	    List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
	    Iterator<String> i = inputArguments.iterator();
	    while(i.hasNext())
	    {
	       if(i.next().contains("-Djavax.net.debug=")) {CapturarStdout=true;break;};
	    }
	    boolean isDebug = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") > 0;
	    if (isDebug) {
			System.setProperty("javax.net.debug", "all");
			CapturarStdout=true;
	    }
		if (PrimeiraVez && CapturarStdout) {
			// INICIANDO A CAPTURA DOS LOGS
			PrimeiraVez=false;
			// Everything printed to System.out goes into pout and is read back from pin by the
			// LendoStdout thread; autoflush pushes each println into the pipe at once. The reader
			// thread starts even if redirection failed.
			LendoStdout.pin=new PipedInputStream();
			try {
			    LendoStdout.pout=new PipedOutputStream(LendoStdout.pin);
			    System.setOut(new PrintStream(LendoStdout.pout, true));
			} catch (java.io.IOException io) {
				Principal.ted_lib.EventoLog(3,"N\u00e3o conseguiu redirecionar a STDOUT: "+io.getMessage());
			} catch (SecurityException se) {
				Principal.ted_lib.EventoLog(3,"N\u00e3o conseguiu redirecionar a STDOUT: "+se.getMessage());
			}
		    new LendoStdout("ler stdout").start();
		}
		KeyStore cac=null;
		try {
			// "Windows-MY" through SunMSCAPI is the current user's personal certificate store. A
			// KeyStoreException here is reported to the user as a missing smart card.
			cac = KeyStore.getInstance("Windows-MY", "SunMSCAPI"); // Obtém a instância do repositório de certificados
			Principal.ted_lib.EventoLog(3," 01.obteve inst\u00e2ncia do KeyStore do Windows");
		} catch (KeyStoreException ex) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Faltou inserir o cart\u00e3o inteligente na leitora de cart\u00f5es!";
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		} catch (NoSuchProviderException e) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 615: "+e.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		try {
			// The MSCAPI store is read from the operating system, so no stream or password is
			// passed.
			cac.load(null, null);
			Principal.ted_lib.EventoLog(3," 02.leu KeyStore do Windows");
		} catch (Exception ex) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 616: "+ex.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		ProcurandoCertificados._fixAliases(cac);
		KeyManagerFactory keyManagerFactory;
		try {
			showInfoAboutCAC(cac);
			keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(cac, null);
			// tms is stored statically because getSSLSocketFactory reads it. A null means
			// getTrustManagers failed and MsgErro already holds the coded reason.
			tms=getTrustManagers();
			if (tms==null) {
				Enviar.InfoUpload.GravidadeErro=4;
				Enviar.InfoUpload.MsgErro=MsgErro;
				EmExecucao=false;
				Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
				return;
			}

		} catch (Exception ex) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 617: "+ex.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		// km must be assigned here, before getSSLSocketFactory reads it and may wrap its entries.
		km = keyManagerFactory.getKeyManagers();
		Principal.ted_lib.EventoLog(3,"km.length: "+km.length+" nome[0]: "+km[0].toString());
		SSLSocketFactory sf;
		try {
			sf = getSSLSocketFactory();
		} catch (IOException e1) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 618: "+e1.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		} catch (java.security.GeneralSecurityException e1) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 619: "+e1.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		String host = parametros.InfoDocSefa.get(Enviar.InfoUpload.IndiceDocSefa).EndTransmissao;
		// The port is fixed, and the connection-refused message tells the user to open this same
		// port.
		int port = 8017;
		OutputStream os=null;
		InputStream is=null;

		SSLSocket socket=null;
		try {
			socket = (SSLSocket) sf.createSocket(host, port);
			Principal.ted_lib.EventoLog(3," aqui 1: Programando socket host: "+host+" porta: "+port);
			// The 5-second timeout covers only setup; it is raised to 30 seconds before
			// getSession, so both the handshake and every read below wait up to 30 seconds.
			socket.setSoTimeout(5*1000); // Espera 5 segundos por uma resposta
			printSocketInfo(socket);
			os = socket.getOutputStream();
			is = socket.getInputStream();
			socket.setSoTimeout(30*1000); // Espera no máximo 30 segundos para receber alguma coisa
		} catch (SSLHandshakeException he) {
			String msg=he.getMessage();
			// Handshake failures that mention a missing certification path are reworded to name
			// the host and port; other handshake messages are passed through as they are.
			if(msg.matches(".*unable to find valid certification path.*")) {msg="N\u00e3o conseguiu encontrar certificado de confian\u00e7a para "+host+" porta "+port+"!";};
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Falhou a conex\u00e3o com erro1: "+msg;
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		} catch (Exception ex) {
			Enviar.InfoUpload.GravidadeErro=4;
			Principal.ted_lib.EventoLog(3,"Erro interno 620: "+ex.getMessage());
			// A refused connection gets network and firewall guidance naming the organ and state;
			// any other failure is reported as error 620 with the raw message.
			if(ex.getMessage().toLowerCase().contains("connection refused")) {
				Enviar.InfoUpload.MsgErro="N\u00e3o conseguiu se conectar com o sistema SERVIDOR.\nVerifique as configura\u00e7\u00f5es da rede local e/ou do firewall.\nA porta 8017 deve estar liberada para a internet.\nEntre em contato com a "+Orgao+" "+NomeUF+".";
			} else {
				Enviar.InfoUpload.MsgErro="Erro interno 620: "+ex.getMessage();
			}
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		
		Principal.ted_lib.EventoLog(3," aqui 2: Obtendo informa\u00e7\u00f5es da sess\u00e3o SSL"); // O Handshake acontece na chamada abaixo

		SSLSession session = socket.getSession(); 
		// This runs only after getSession, so the captured stdout trace covers connection setup
		// and the handshake.
		LendoStdout.Parar=true;  // Desabilita o log no STDOUT

		String cnpj="";
		Principal.ted_lib.EventoLog(3," Cipher usado: " + session.getCipherSuite());
		Principal.ted_lib.EventoLog(3," Host: " + session.getPeerHost());
		Principal.ted_lib.EventoLog(3," Protocolo: " + session.getProtocol());
		
			// Obtém o CNPJ do certificado do servidor para conferir com o configurado
			try {
				Principal.ted_lib.EventoLog(3," aqui 3: Obtendo a lista de certificados");
				// Only the first certificate, the server's own, is inspected. BouncyCastle returns
				// each alternative name as a list of type and value. Only values that are an
				// ASN1Sequence are read, as an OID followed by a tagged value; plain string names
				// are skipped.
				Certificate[] cchain = session.getPeerCertificates();
				Principal.ted_lib.EventoLog(3," aqui 4: Listar os certificados"); 
				if(cchain.length>0){
					X509Certificate cert = (X509Certificate) cchain[0];
					try {
						Collection col = X509ExtensionUtil.getSubjectAlternativeNames(cert);
						Principal.ted_lib.EventoLog(5, "TED_SERVER Certificado: "+cert.getSubjectDN().toString());
						for(Object obj:col){
							if (obj instanceof ArrayList<?>) {
								ArrayList lst = (ArrayList) obj;
								Object value=lst.get(1);
								if (value instanceof ASN1Sequence) {
									ASN1Sequence seq = (ASN1Sequence) value;
									ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt(0);
									ASN1TaggedObject tagged = (ASN1TaggedObject) seq.getObjectAt(1);
									String info = null;
									ASN1Primitive derObj = tagged.getObject();
									// Dependendo do tipo de certificado, essa propriedade pode ser de um tipo ou outro...
									if (derObj instanceof ASN1OctetString) {
										ASN1OctetString octet = (ASN1OctetString) derObj;
										info = new String(octet.getOctets());
									} else if (derObj instanceof DERPrintableString) {
										DERPrintableString printable = (DERPrintableString) derObj;
										info = new String(printable.getOctets());
									} else if (derObj instanceof DERUTF8String) {
										DERUTF8String utf8 = (DERUTF8String) derObj;
										info = utf8.getString();										
									}
									if(info!=null && !info.isEmpty()) {
										// Only the CNPJ OID is kept, and a later match overwrites
										// an earlier one; the company name is only logged.
										if(oid.equals(form_listar_certificados.OID_PJ_CNPJ)) {
											cnpj=info;
											Principal.ted_lib.EventoLog(5, "TED_SERVER CNPJ:        "+cnpj);
										} else if (oid.equals(form_listar_certificados.OID_PJ_NOME_EMPRESARIAL)) {
											Principal.ted_lib.EventoLog(5, "TED_SERVER EMPRESA:     "+info);
										}
									}
								}
							}
						}
					} catch (Exception e) {
						Principal.ted_lib.EventoLog(3,"Erro interno 600: "+e.getMessage());
						Enviar.InfoUpload.MsgErro="ATEN\u00c7\u00c3O: Erro interno 600!\nEntre em contato com a "+Orgao+" "+NomeUF+".";
						Enviar.InfoUpload.GravidadeErro=4;
						EmExecucao=false;
						return; 
					}
				}
			} catch (javax.net.ssl.SSLPeerUnverifiedException e1) {
				Principal.ted_lib.EventoLog(3,"Erro interno 601: "+e1.getMessage());
				Enviar.InfoUpload.GravidadeErro=4;
				if (e1.getMessage().contains("peer not authenticated")) {
					Enviar.InfoUpload.MsgErro="ATEN\u00c7\u00c3O: N\u00e3o conseguiu se comunicar com TED_SERVER da "+Orgao+" "+NomeUF+".\n";
					Enviar.InfoUpload.MsgErro=Enviar.InfoUpload.MsgErro+"Efetue a atualiza\u00e7\u00e3o dos certificados de Autoridades Certificadoras de confian\u00e7a clicando no bot\u00e3o 'Atualizar'\n";
					Enviar.InfoUpload.MsgErro=Enviar.InfoUpload.MsgErro+"correspondente, que se encontra na aba 'Sobre' da tela principal do TED, e depois repita a opera\u00e7\u00e3o de transmiss\u00e3o.\n"+
					                           "Caso persistir este problema entre em contato com a "+Orgao+" "+NomeUF+".";
				}
				EmExecucao=false;
				return;
			}
		// The check uses contains, not equals, so a certificate value with extra characters around
		// the configured digits still passes. If no CNPJ was found, cnpj stays "" and the check
		// always fails, because CNPJ_Servidor is non-empty.
		if(!cnpj.contains(CNPJ_Servidor)) {
			try {
				os.close();
			} catch (IOException e) {
				Principal.ted_lib.EventoLog(3,"Erro interno 602: "+e.getMessage()+"\n");
			}
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="ATEN\u00c7\u00c3O: O CNPJ "+cnpj+" do certificado do TED_SERVER n\u00e3o confere com o CNPJ "+CNPJ_Servidor+" configurado no arquivo de par\u00e2metros!\n";
			Enviar.InfoUpload.MsgErro=Enviar.InfoUpload.MsgErro+"Entre em contato com a "+Orgao+" "+NomeUF+".";
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		
			// Enviar a mensagem inicial para a outra ponta
		Principal.ted_lib.EventoLog(3," Mensagem inicial:");
		Principal.ted_lib.LogMsg(3,MsgInicial, TamMsgInicial);
		try {
			// Only the first TamMsgInicial bytes are sent, not the whole 1000-byte buffer.
			os.write(MsgInicial,0,TamMsgInicial);
			os.flush();
			Principal.ted_lib.EventoLog(3," aqui 5: Enviou mensagem inicial");
		} catch (IOException ex) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 603: "+ex.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		try {
			// A fixed one-second pause comes before the first read; if it is interrupted, the
			// session ends with error 604.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 604: "+e.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}

		int nR;
		byte[] bufRec=new byte[TAM_MAX_MSG*2];
		byte[] bufTx=new byte[TAM_MAX_MSG*2];
		// Each read takes up to 20000 bytes, and -1 ends the loop normally.
		// AnalisarMensagemRecebidaEx writes any reply into bufTx and returns its length. A
		// negative length ends the session, zero means read again without sending, and a positive
		// length is written and flushed.
		for(;;) {
			nR=bufRec.length;
			Principal.ted_lib.EventoLog(3," Esperando receber da rede");
			try {
				nR=is.read(bufRec,0,nR);
			} catch(Exception e) { // Se for bloqueante e der timeout é IOException
				Enviar.InfoUpload.GravidadeErro=4;
				// When the 30-second socket timeout expires, the read fails with "Read timed out",
				// which is shown as a communication timeout; other read errors become error 605.
				if (e.getMessage().contains("Read timed out")) {
					Enviar.InfoUpload.MsgErro="Fim de tempo na comunica\u00e7\u00e3o!";
				} else {
					Enviar.InfoUpload.MsgErro="Erro interno 605: "+e.getMessage();					
				}
				EmExecucao=false;
				Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
				return;
			}
			Principal.ted_lib.EventoLog(3," Recebeu da rede: "+nR+" bytes");
			if (nR<0) break;
			Principal.ted_lib.LogMsg(3,bufRec, nR);

			nT=Principal.ted_lib.AnalisarMensagemRecebidaEx(bufRec, nR, bufTx, bufTx.length);
			if(nT<0) break;
			if (nT>0) {
				Principal.ted_lib.EventoLog(3," aqui 6: Transmitir para rede: "+nT+" bytes");
				Principal.ted_lib.LogMsg(3,bufTx, nT);
				try {
					os.write(bufTx,0,nT);
				    Principal.ted_lib.EventoLog(3," aqui 7: Transmitiu");
				} catch (IOException e) {
					Enviar.InfoUpload.GravidadeErro=4;
					Enviar.InfoUpload.MsgErro="Erro interno 606: "+e.getMessage();
					EmExecucao=false;
					Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
					return;
				}
				try {
					os.flush();
					Principal.ted_lib.EventoLog(3," aqui 8: Flush na transmiss\u00e3o");
				} catch (IOException e) {
					Enviar.InfoUpload.GravidadeErro=4;
					Enviar.InfoUpload.MsgErro="Erro interno 607: "+e.getMessage();
					EmExecucao=false;
					Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
					return;
				}
			}
		}
		// Normal end of the exchange: the output stream is closed. A failed close still reports
		// error 608.
		try {
			os.close();
			Principal.ted_lib.EventoLog(3," aqui 9: Fechou conex\u00e3o SSL");
		} catch (IOException e) {
			Enviar.InfoUpload.GravidadeErro=4;
			Enviar.InfoUpload.MsgErro="Erro interno 608: "+e.getMessage();
			EmExecucao=false;
			Principal.ted_lib.EventoLog(3," SessaoSSL() - fim: "+Enviar.InfoUpload.MsgErro);
			return;
		}
		EmExecucao=false;
		Principal.ted_lib.EventoLog(3," SessaoSSL() - fim");
	}

	/**
	 * Logs the socket's endpoints and client-authentication flags at level 3, after the socket is
	 * connected and before the handshake runs.
	 */
	private static void printSocketInfo(SSLSocket s) {
		Principal.ted_lib.EventoLog(3,"Socket class: "+s.getClass());
		Principal.ted_lib.EventoLog(3,"   Remote address = "+s.getInetAddress().toString());
		Principal.ted_lib.EventoLog(3,"   Remote port = "+s.getPort());
		Principal.ted_lib.EventoLog(3,"   Local socket address = "+s.getLocalSocketAddress().toString());
		Principal.ted_lib.EventoLog(3,"   Local address = "+s.getLocalAddress().toString());
		Principal.ted_lib.EventoLog(3,"   Local port = "+s.getLocalPort());
		Principal.ted_lib.EventoLog(3,"   Need client authentication = " + s.getNeedClientAuth());
		Principal.ted_lib.EventoLog(3,"   Want client authentication = " + s.getWantClientAuth());
	}

	/**
	 * Builds trust managers with the platform default algorithm and keystore type, from the
	 * truststore file in the program's current directory. Each failure stores a distinct coded
	 * message in MsgErro and returns null. The input stream is closed after a successful load,
	 * before the factory is initialised.
	 */
	private static TrustManager[] getTrustManagers() {
		String alg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmFact;
		Principal.ted_lib.EventoLog(3," getTrustManagers()");

		try {
			tmFact = TrustManagerFactory.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			MsgErro="Erro interno 609: "+e.getMessage();
			return null;
		}

		File file = new File(Global.DiretorioCorrente, ArqTrustStore);
		if (!file.isFile()) {
			MsgErro="Erro interno 621: N\u00e3o encontrou "+file.getAbsolutePath();
			return null;
		}
		Principal.ted_lib.EventoLog(5, "Loading KeyStore " + file);
		InputStream in;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e2) {
			MsgErro="Erro interno 622: N\u00e3o encontrou "+file.getName()+". Erro: "+e2.getMessage();
			return null;
		}
		KeyStore ks;
		try {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e2) {
			MsgErro="Erro interno 623: "+e2.getMessage();
			try {
				in.close();
			} catch (IOException e) {
				MsgErro="Erro interno 624: "+e2.getMessage();
			}
			return null;
		}
		try {
			ks.load(in, trustStorePassword.toCharArray());
		} catch (NoSuchAlgorithmException e2) {
			MsgErro="Erro interno 625: "+e2.getMessage();
			return null;
		} catch (CertificateException e2) {
			MsgErro="Erro interno 626: "+e2.getMessage();
			return null;
		} catch (IOException e2) {
			MsgErro="Erro interno 627: "+e2.getMessage();
			return null;
		}
		try {
			in.close();
		} catch (IOException e2) {
			MsgErro="Erro interno 628: "+e2.getMessage();
			return null;
		}
		try {
			tmFact.init(ks);
		} catch (KeyStoreException e) {
			MsgErro="Erro interno 612: "+e.getMessage();
			return null;
		}
		Principal.ted_lib.EventoLog(3," retorno getTrustManagers");
		return tmFact.getTrustManagers();
	}

	/**
	* Imprime informações sobre os certificados da cadeia
	* @param ks KeyStore que contém todos os certificados
	*/
	private static void showInfoAboutCAC(KeyStore ks) throws KeyStoreException, CertificateException, InvalidNameException {
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate[] cchain = (X509Certificate[]) ks.getCertificateChain(alias);
			Principal.ted_lib.EventoLog(5, "  Cadeia de Certificados para : "+ alias);
			for (int indiceCert = 0; indiceCert < cchain.length; indiceCert++) {
				Principal.ted_lib.EventoLog(5, indiceCert+" SubjectDN:        "+cchain[indiceCert].getSubjectDN());
				Principal.ted_lib.EventoLog(5, indiceCert+" IssuerDN:         "+cchain[indiceCert].getIssuerDN());
				Principal.ted_lib.EventoLog(5, indiceCert+" Serial Number:    "+cchain[indiceCert].getSerialNumber());
				Principal.ted_lib.EventoLog(5, indiceCert+" Validade:         "+cchain[indiceCert].getNotBefore()+" a "+cchain[indiceCert].getNotAfter());
				Principal.ted_lib.EventoLog(5, indiceCert+" Alternative Name: "+cchain[indiceCert].getSubjectAlternativeNames());
				boolean[] ku=cchain[indiceCert].getKeyUsage();
				// getKeyUsage returns null when the extension is absent, and the loop condition
				// then skips it. The indices follow the standard keyUsage bit order, and bits
				// above 8 are labelled by number.
				for (int indiceUso=0; ku!=null && indiceUso<ku.length; indiceUso++) {
					String txt;
					// The keyUsage extension defines the purpose of the key contained in the certificate. The usage restriction might be employed when a
					// key that could be used for more than one operation is to be restricted. Possible usage restrictions are digitalSignature,
					// nonRepudiation, keyEncipherment, dataEncipherment, keyAgreement, keyCertSignature, cRLSignature, enchiperOnly, and decipherOnly.
					switch(indiceUso) {
						case  0: txt="digitalSignature";break;
						case  1: txt="nonRepudiation";break;
						case  2: txt="keyEncipherment";break;
						case  3: txt="dataEncipherment";break;
						case  4: txt="keyAgreement";break;
						case  5: txt="keyCertSign";break;
						case  6: txt="cRLSign";break;
						case  7: txt="encipherOnly";break;
						case  8: txt="decipherOnly";break;
						default: txt="usage: "+indiceUso;
					}
					Principal.ted_lib.EventoLog(5, indiceCert+" Key Usage["+txt+"]: "+ku[indiceUso]);
				}

				String dn = cchain[indiceCert].getSubjectX500Principal().getName();
				LdapName ldapDN = new LdapName(dn);
				//Obtem diferentes informações do certificado
				for (Rdn rdn : ldapDN.getRdns()) { // getRdns -> Lista as informações contidas no certificado
					String Tipo=rdn.getType();
					// An RDN value is printed only when its class name contains "String"; any
					// other value type logs the attribute type alone.
					if (rdn.getValue().getClass().getName().contains("String")) {
						String Valor = (String) rdn.getValue();
						Principal.ted_lib.EventoLog(5,"RDN:    "+Tipo+"-> "+Valor);
					} else {
						Principal.ted_lib.EventoLog(5,"RDN:    "+Tipo);
					}
				}
			}
		}
	}

	/**
	 * Reports the EmExecucao flag, which run sets at entry and clears at every exit.
	 */
	public static boolean isRunning() {
		return EmExecucao;
	}

	/**
	 * When a certificate alias was chosen in form_listar_certificados, every X509KeyManager in the
	 * static km is replaced in place by a wrapper that forces that alias. A TLS context is then
	 * built from km and tms with the default random source. run must assign a fresh km first, or
	 * an earlier wrapper would be wrapped again.
	 */
	protected SSLSocketFactory getSSLSocketFactory() throws IOException, GeneralSecurityException {
		Principal.ted_lib.EventoLog(5,"getSSLSocketFactory()");
		if (form_listar_certificados.AliasSelecionado != null) {
			Principal.ted_lib.EventoLog(5,"  AliasSelecionado");
			for (int indiceKm = 0; indiceKm < km.length; indiceKm++) {
				Principal.ted_lib.EventoLog(5,"    km["+indiceKm+"]");
				if (km[indiceKm] instanceof X509KeyManager) {
					Principal.ted_lib.EventoLog(5,"      achou");
					km[indiceKm] = new AliasForcingKeyManager((X509KeyManager) km[indiceKm], form_listar_certificados.AliasSelecionado);
				}
			}
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(km, tms, null);
	
		return context.getSocketFactory();
	}


	/**
	 * KeyManager que força o uso do alias selecionado
	 */
	private class AliasForcingKeyManager implements X509KeyManager {
		X509KeyManager baseKM = null;
		String alias = null;


		public AliasForcingKeyManager(X509KeyManager keyManager, String alias) {
			baseKM = keyManager;
			this.alias = alias;
		}


		/**
		 * Returns the chosen alias only if the base manager lists it as a client alias for at
		 * least one offered key type under the given issuers. Otherwise it returns null, and no
		 * other certificate is used in its place. With keyType {"RSA","EC"}, if the alias appears
		 * among the RSA aliases, both loops stop and the alias is returned.
		 */
		public String chooseClientAlias(String[] keyType, java.security.Principal[] issuers, Socket socket) {
			boolean aliasFound = false;
			Principal.ted_lib.EventoLog(5,"chooseClientAlias(length = "+keyType.length+") alias: "+alias);
			for (int indiceTipo = 0; indiceTipo < keyType.length && !aliasFound; indiceTipo++) {
				String[] validAliases = baseKM.getClientAliases(keyType[indiceTipo], issuers);
				Principal.ted_lib.EventoLog(5,"  keyType["+indiceTipo+"]");
				if (validAliases != null) {
					Principal.ted_lib.EventoLog(5,"    validAliases");

					for (int indiceAlias = 0; indiceAlias < validAliases.length && !aliasFound; indiceAlias++) {
						Principal.ted_lib.EventoLog(5,"    validAlias["+indiceAlias+"]: "+validAliases[indiceAlias]);
						if (validAliases[indiceAlias].equals(alias)) {
							Principal.ted_lib.EventoLog(5,"      aliasFound");
							aliasFound = true;
						}
					}
				}
			}
			if (aliasFound) {
				return alias;
			} else {
				return null;
			}
		}
		/**
		 * These five methods pass their arguments unchanged to the wrapped manager, so server-side
		 * selection, chain and key lookup behave as the base manager does.
		 */
		public String   chooseServerAlias(String keyType, java.security.Principal[] issuers, Socket socket) {return baseKM.chooseServerAlias(keyType, issuers, socket);}
		public X509Certificate[] getCertificateChain(String alias) {return baseKM.getCertificateChain(alias);}
		public String[] getClientAliases(String keyType, java.security.Principal[] issuers) {return baseKM.getClientAliases(keyType, issuers);}
		public PrivateKey getPrivateKey(String alias) {return baseKM.getPrivateKey(alias);}
		public String[] getServerAliases(String keyType, java.security.Principal[] issuers) {return baseKM.getServerAliases(keyType, issuers);}
	}

	

}
