/*
 * Loads a line-based parameter file into static lists of documents, fiscal agencies (SEFA), UFs
 * and per-agency document settings, and can also rewrite that file from those lists. The file is
 * read through Principal.ted_lib's Cripto read calls. LerParametro splits each record on ';' and
 * acts on its first field, then sorts the lists and links each SEFA to its UF by position.
 * NomeExtensoSefa, BuscaInfoDocSefa and TestarVersaoParametros query that loaded state, so they
 * need a successful LerParametro first. AtualizarParametro copies the source file into a '.NOVO'
 * file, replaces each section with the in-memory lists, and deletes the source when it finishes
 * without error.
 */
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.JOptionPane;

public class parametros 
{
  private static final String svn_id = "Exemplo Sistemas. $Id: parametros.java 5441 2014-06-27 14:35:48Z admin $";
  
  // Tipos de processamento, de acordo com o documento a ser gerado
  public static final int PROC_GIA              = 0;
  /**
   * Processamento stays 0, which is PROC_GIA, when a DOCUMENTO line has fewer than 13 fields.
   * AtualizarParametro's checks treat PROC_ESPECIAL and PROC_PADRAO differently from the rest.
   */
  public static final int PROC_AIM_SITAGRO      = 1;
  public static final int PROC_ESPECIAL         = 3;
  public static final int PROC_PADRAO           = 4;
  public static final int PROC_SPED_FISCAL      = 5;
  // Versão do parâmetro
  public static int Maior_VersaoParametros;
  /**
   * LerParametro does not reset Menor and Revisao; only Maior gets the -1 marker. After a failed
   * load these two, and ComentariosVersao, may still hold values from an earlier file.
   */
  public static int Menor_VersaoParametros;
  public static int Revisao_VersaoParametros;  
  public static String ComentariosVersao;
  // Variável usada para retornar mensagens de erro nas funções da Blibioteca
  public static String MsgErro;
  // Dados de cada um dos documentos suportados pelo programa
  static class DadoDocumento
  {
    /**
     * Filled from one DOCUMENTO line: field 1 is Classe, 2 is tipo, 3 Validacao, 4 TamRegistro, 6
     * PosicaoInicialReconhecimento, 7 StringReconhecimento, 8 the RS flag, 9 PosicaoInicialUF, and
     * fields 10 to 18 are the optional values below. AtualizarParametro writes them back in this
     * same order.
     */
    String Classe;
    String tipo;
    String Validacao;
    int    TamRegistro;
    /**
     * Field 5 of a DOCUMENTO line is not read. This is set to "" on load, so the rewrite emits it
     * as a blank field.
     */
    String NomeArqEntrada;
    int    PosicaoInicialReconhecimento;
    String StringReconhecimento;
    boolean Eh_RS;
    int PosicaoInicialUF;
    private String SiglaAutorizacao;
    String Descricao;
    int    Processamento;
    int    Icone;
    int PosicaoCRC;
    String PalavraChaveCRC;
    private String VersaoDoc;
    private String VersaoTedExigida;
    private String VersaoGerarMidiaTED;

    public DadoDocumento() {}
  }
  public static ArrayList<DadoDocumento> Documento = new ArrayList<DadoDocumento>();
  /**
   * Holds size-1 after each DOCUMENTO line is added. The final sort by tipo reorders Documento
   * without updating this value, so it names the last position, not necessarily the last document
   * read.
   */
  public static int UltimoDocumento;
  
  // Dados das SEFAs de cada uma das UFs do Brasil e suportadas pelo TED
  static class DadoSEFA
  {
    String UF;
    int IndiceUF; // Armazena a posição de acordo com o array DadoUF, neste arquivo
    ArrayList <String> TipoDocumento; // Armazena as siglas dos documentos tratados por cada órgão fiscal
    /**
     * EndAtualizacao and Orgao come from SEFA fields 5 and 6. Fields 3 and 4 are not kept here;
     * the rewrite rebuilds them from the DOCSEFA entry for GIAST02.
     */
    String EndAtualizacao;
    String Orgao;
    /**
     * Stays null when the SEFA line has only 7 fields. The rewrite tests for null to decide
     * whether to append it.
     */
    String CNPJ;

    public DadoSEFA() {}
  }
  public static ArrayList<DadoSEFA> SEFA = new ArrayList(); 
  
  // Contém os dados utilizados para saber quais os órgãos que aceitam quais documentos
  static class DadoDocSefa
  {
        /**
         * SEFA holds a UF sigla, compared against DadoSEFA.UF by SefaTemDoc. BuscaInfoDocSefa
         * finds an entry by its (SEFA, doc) pair.
         */
        String doc;
        String SEFA;
        boolean TemAutenticacao;
        String EndTransmissao;
        String EndConsulta;
        int TipoContribuintes;
        int TipoAutenticacao;
        boolean TemComprovante;
        String SenhaTedServer;

        public DadoDocSefa() {}
  }
  /**
   * Kept in file order, never sorted, so a lookup by (SEFA, doc) finds the earliest matching
   * DOCSEFA line.
   */
  public static ArrayList<DadoDocSefa> InfoDocSefa = new ArrayList();
  // Valores possíveis de DadoDocSefa.TipoContribuintes
  public static final int CONTRIBUINTES_DE_TODAS_UFS  = 0;
  public static final int CONTRIBUINTES_DE_OUTRAS_UFS = 1;
  public static final int CONTRIBUINTES_DA_UF_LOCAL   = 2;
  // Valores possíveis de DadoDocSefa.TipoAutenticacao
  public static final int AUTENTICAR_CONTRIBUINTES_DE_TODAS_UFS  = 0;
  public static final int AUTENTICAR_CONTRIBUINTES_DE_OUTRAS_UFS = 1;
  public static final int AUTENTICAR_CONTRIBUINTES_DA_UF_LOCAL   = 2;
  public static final int AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL = 32;
  public static final int AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL_OU_USUARIO_SENHA = 64;
  
  // Informações sobre cada uma das UFs do Brasil
  static class DadosDeUmaUF
  {
    String Sigla;
    String Nome;

    public DadosDeUmaUF() {}
  }

  /**
   * Sorted by Sigla at the end of LerParametro. DadoSEFA.IndiceUF stores positions in this sorted
   * order.
   */
  public static ArrayList<DadosDeUmaUF> DadoUF = new ArrayList(); 
  
  /**
   * Joins the agency name and the full UF name with one space; for example, Orgao "SEFAZ" and Nome
   * "Bahia" give "SEFAZ Bahia". qual_sefa indexes SEFA after its sort by UF. The UF is reached
   * through IndiceUF, which stays valid only while DadoUF keeps the order LerParametro gave it. An
   * index outside either list throws IndexOutOfBoundsException.
   */
  public static String NomeExtensoSefa(int qual_sefa)
  {
    return(parametros.SEFA.get(qual_sefa).Orgao+" "+parametros.DadoUF.get(parametros.SEFA.get(qual_sefa).IndiceUF).Nome);
  }
  
  /**
   * Linear scan for the first entry whose doc and SEFA both equal the arguments exactly, with case
   * sensitivity and no trimming. Returns the index in InfoDocSefa or -1. Example: with (SP,
   * GIAST02) at 0 and (RJ, GIAST02) at 1, ("RJ", "GIAST02") returns 1 and ("MG", "GIAST02")
   * returns -1.
   */
  public static int BuscaInfoDocSefa(String SEFA, String doc)
  {
    int i;
    
    for (i=0; i<InfoDocSefa.size(); i++)
    {
      if (InfoDocSefa.get(i).doc.equals(doc) && InfoDocSefa.get(i).SEFA.equals(SEFA))
        break;
    }
    // Without a break the loop leaves i equal to size, which is what marks "not found".
    if (i>=InfoDocSefa.size())
      return(-1);
    return(i);
  }
  
  /**
   * Returns true only when the whole file was read, a VERSAO line was seen and every SEFA's UF
   * exists among the UF lines. On false, MsgErro holds the reason and the lists may be partly
   * filled. Minimum field counts: VERSAO needs a second field with three dot-separated integers,
   * DOCUMENTO needs 10 fields, SEFA 7, UF 3 and DOCSEFA 6. Fewer fields throw
   * ArrayIndexOutOfBoundsException, and a non-numeric number field throws NumberFormatException to
   * the caller.
   */
  public static boolean LerParametro(String NomeArquivo) 
  {
    byte[] Buffer = new byte[Global.TamBuffer];  
    IntByReference Lido = new IntByReference();
    byte[] MsgErroExterno = new byte[Global.TamMsgErro];
    DadoDocumento DocAtual = null;
    DadoSEFA SefaAchada;
    int retorno, i, j;

    // Clearing the four lists first means a second call replaces, rather than adds to, what an
    // earlier call loaded.
    parametros.Documento.clear();
    parametros.SEFA.clear();
    parametros.InfoDocSefa.clear();
    parametros.DadoUF.clear();
    
    // A nonzero return means the file could not be opened; the library's message bytes become
    // MsgErro.
    retorno = Principal.ted_lib.AbrirArquivoCripto(NomeArquivo, MsgErroExterno, Global.TamMsgErro);
    if (retorno != 0)
    {
      parametros.MsgErro = diversos.ByteToString(MsgErroExterno);
      return(false);
    }
    // -1 indica que nenhuma linha VERSAO foi encontrada no arquivo
    parametros.Maior_VersaoParametros = -1;
    Lido.setValue(0);
    while (true)
    {          
      // Each call puts one record in Buffer and its byte count in Lido. A nonzero return with an
      // empty message counts as end of file when Lido is 0. When Lido is above 0 the code falls
      // through and still processes that last record.
      retorno = Principal.ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErroExterno, Global.TamMsgErro, Lido);
      if (retorno != 0)
      {
        parametros.MsgErro = diversos.ByteToString(MsgErroExterno);
        if (parametros.MsgErro.length() > 0)
        {
          Principal.ted_lib.FecharArquivoCripto();
          return(false);
        }
        if (Lido.getValue() == 0)
        {
          Principal.ted_lib.FecharArquivoCripto();
          if (parametros.Maior_VersaoParametros == -1)
          {
            parametros.MsgErro = "Não achou número de versão no arquivo de parâmetros do programa.";
            return(false);
          }
          else
          {
            // DadoUF é ordenado antes, pois IndiceUF guarda posições nesta lista
            Collections.sort( DadoUF, new Comparator()
              {
                @Override
                public int compare(Object o1, Object o2) 
                {
                   DadosDeUmaUF p1 = (DadosDeUmaUF) o1;
                   DadosDeUmaUF p2 = (DadosDeUmaUF) o2;
                   return p1.Sigla.compareTo(p2.Sigla);
                }
              } );

            // IndiceUF is assigned only here, after DadoUF is sorted. Example: UF lines SP, BA, RJ
            // sort to BA, RJ, SP, so a SEFA for RJ gets IndiceUF 1. A SEFA whose UF has no UF line
            // fails the whole load.
            for (int indiceSefa=0; indiceSefa<SEFA.size(); indiceSefa++)
            {
              SefaAchada = SEFA.get(indiceSefa);
              for (j=0; j<DadoUF.size(); j++)
              {
                if (SefaAchada.UF.equals(DadoUF.get(j).Sigla) )
                {
                  SefaAchada.IndiceUF = j;
                  SEFA.set(indiceSefa, SefaAchada);
                  break;
                }
              }
              if (j>=DadoUF.size())
              {
                parametros.MsgErro = "Encontrou inconsistência nas informações do arquivo de parâmetros do programa.";
                return(false);
              }

              // Each SEFA's codes are sorted in plain String order, and the rewrite writes them in
              // that order.
              Collections.sort( SefaAchada.TipoDocumento, new Comparator()
              {
                @Override
                public int compare(Object o1, Object o2) 
                {
                  String p1 = (String) o1;
                  String p2 = (String) o2;
                   return p1.compareTo(p2);
                }
              } );
            }
            
            // Documento is sorted by tipo and SEFA by UF. SEFA can be reordered after IndiceUF is
            // set because IndiceUF points into DadoUF, not into SEFA.
            Collections.sort( Documento, new Comparator()
              {
                @Override
                public int compare(Object o1, Object o2) 
                {
                  DadoDocumento p1 = (DadoDocumento) o1;
                  DadoDocumento p2 = (DadoDocumento) o2;
                   return p1.tipo.compareTo(p2.tipo);
                }
              } );

            Collections.sort( SEFA, new Comparator()
              {
                @Override
                public int compare(Object o1, Object o2) 
                {
                   DadoSEFA p1 = (DadoSEFA) o1;
                   DadoSEFA p2 = (DadoSEFA) o2;
                   return p1.UF.compareTo(p2.UF);
                }
              } ); 
          }
            
          return(true);
        }
      } 
      String msg;
      String[] campo;
      
      // A record with Lido 0, an empty line, is skipped.
      if (Lido.getValue() > 0)
      {
        // Linhas iniciadas por '#' são comentários
        if (Buffer[0] != '#')
        {
          msg = diversos.NBytesToString(Buffer, Lido.getValue());
          // String.split drops trailing empty fields, so "UF;SP;" yields two fields, not three,
          // and the optional-field checks below count only up to the last non-empty field.
          // AtualizarParametro writes empty values as a single space; that space survives the
          // split and trims back to "".
          campo = msg.split(";");
          
          // Record kinds are tested one after another. A first field that matches none of them is
          // ignored, and the keyword itself is compared untrimmed.
          if (campo[0].equals("VERSAO"))
          {
            // For example, "VERSAO;2.10.4" sets Maior 2, Menor 10 and Revisao 4. A later VERSAO
            // line overwrites the earlier values.
            String[] campo2 = campo[1].split("\\.");
            
            parametros.Maior_VersaoParametros      = Integer.parseInt(campo2[0]);
            parametros.Menor_VersaoParametros      = Integer.parseInt(campo2[1]);
            parametros.Revisao_VersaoParametros    = Integer.parseInt(campo2[2]);  
          }
          if (campo[0].equals("COMENTARIOS"))
          {
            // Only the second field is kept, so a ';' inside the comment text cuts it at that
            // point.
            parametros.ComentariosVersao = campo[1];
          }
          if (campo[0].equals("DOCUMENTO"))
          { 
            DadoDocumento NovoDocumento = new DadoDocumento();
            
            NovoDocumento.Classe = campo[1].trim();
            NovoDocumento.tipo = campo[2].trim();
            NovoDocumento.Validacao = campo[3].trim();
            NovoDocumento.TamRegistro = Integer.parseInt(campo[4].trim());
            NovoDocumento.NomeArqEntrada = "";
            NovoDocumento.PosicaoInicialReconhecimento = Integer.parseInt(campo[6].trim());
            NovoDocumento.StringReconhecimento = campo[7].trim();
            // The add happens before the optional fields are filled. DocAtual is that same list
            // element, so the assignments below land in the list.
            parametros.Documento.add(NovoDocumento);
            parametros.UltimoDocumento = parametros.Documento.size() - 1;
            DocAtual = parametros.Documento.get(parametros.UltimoDocumento);
            
            // Only an exact, untrimmed "RS" sets Eh_RS. Anything else, including the "--" the
            // rewrite writes, leaves it false.
            if (campo[8].equals("RS"))
            {
              DocAtual.Eh_RS = true;
            }
            else
            {
              DocAtual.Eh_RS = false;                                
            }            
            // PosicaoInicialUF is set only when field 9 is one or more digits. Otherwise (an
            // empty field too) it keeps its default value of 0.
            if (campo[9].matches("^\\d+$"))
            {              
              DocAtual.PosicaoInicialUF = Integer.parseInt(campo[9].trim());
            }
            // Fields from 10 on are optional, which lets older files with fewer fields still load.
            // A missing authorization or description is empty, as a blank field reads.
            if (campo.length >= 11)
            {              
              DocAtual.SiglaAutorizacao = campo[10].trim();
            }
            else
            {
              DocAtual.SiglaAutorizacao = "";
            }
            if (campo.length >= 12)
            {
              DocAtual.Descricao = campo[11].trim();
            }
            else
            {
              DocAtual.Descricao = "";
            }
            // Example: a 12-field line leaves Processamento at its default 0, which is PROC_GIA.
            if (campo.length >= 13)
            {
              DocAtual.Processamento = Integer.parseInt(campo[12].trim());
            }
            if (campo.length >= 14)
            {
              DocAtual.Icone = Integer.parseInt(campo[13].trim());
            }
            else
            {
              // A missing field defaults to 1. An explicit 0 from the file is kept here, and
              // AtualizarParametro later rejects it.
              DocAtual.Icone = 1;
            }
            // Fields 14 to 17 are read only as a group. A line with 14 to 17 fields gets all four
            // defaults, with 9999 stored in PosicaoCRC.
            if (campo.length >= 18)
            {
              DocAtual.PosicaoCRC      = Integer.parseInt(campo[14].trim());
              DocAtual.PalavraChaveCRC = campo[15].trim();
              DocAtual.VersaoDoc       = campo[16].trim();
              DocAtual.VersaoTedExigida    = campo[17].trim();
            }
            else
            {
              DocAtual.PosicaoCRC      = 9999;
              DocAtual.PalavraChaveCRC = "";
              DocAtual.VersaoDoc       = "";
              DocAtual.VersaoTedExigida    = "";
            }
            if (campo.length >= 19)
            {
              DocAtual.VersaoGerarMidiaTED = campo[18].trim();
            }
            else
            {
              DocAtual.VersaoGerarMidiaTED = "";
            }
            parametros.Documento.set(parametros.UltimoDocumento, DocAtual);
          }
          if (campo[0].equals("SEFA"))
          { 
            DadoSEFA NovaSEFA = new DadoSEFA();
            
            NovaSEFA.UF = campo[1].trim();
            // Codes are split on ',' and kept untrimmed, so "A, B" stores " B" with its space, and
            // exact matches in SefaTemDoc and BuscaInfoDocSefa then fail for that code.
            String[] tipo = campo[2].split(",");
            NovaSEFA.TipoDocumento = new ArrayList<String>();
            for (j=0; j<tipo.length; j++)
              NovaSEFA.TipoDocumento.add(tipo[j]);
            // Fields 3 and 4 are skipped here; the rewrite regenerates them from DOCSEFA.
            NovaSEFA.EndAtualizacao = campo[5].trim();
            NovaSEFA.Orgao = campo[6].trim();
            if (campo.length > 7)
              NovaSEFA.CNPJ = campo[7].trim();
            parametros.SEFA.add(NovaSEFA);
          }
          if (campo[0].equals("CONTSEFA"))
          { 
            // CONTSEFA extends an already loaded SEFA with the same UF, compared untrimmed. If
            // none is loaded yet, for example because the CONTSEFA line comes first, the line is
            // ignored. The loop replaces the new DadoSEFA created here whenever SEFA has entries.
            SefaAchada = new DadoSEFA();
            for (i=0; i<parametros.SEFA.size(); i++)
            {
              SefaAchada = SEFA.get(i);
              if (SefaAchada.UF.equals(campo[1]))
                break;
            }  
            if (i < parametros.SEFA.size())
            {            
              String[] tipo = campo[2].split(",");
              for (j=0; j<tipo.length; j++)
                SefaAchada.TipoDocumento.add(tipo[j]);
              parametros.SEFA.set(i, SefaAchada);
            }
          }
          if (campo[0].equals("UF"))
          { 
            DadosDeUmaUF NovaUF = new DadosDeUmaUF();
            
            // UF lines may appear in any order, because DadoUF is sorted by Sigla once the file
            // ends.
            NovaUF.Sigla = campo[1].trim();
            NovaUF.Nome = campo[2].trim();
            parametros.DadoUF.add(NovaUF);
          }          
          if (campo[0].equals("DOCSEFA"))
          {            
            // Field 4 is EndConsulta and field 5 is EndTransmissao, the same order the rewrite
            // uses. Boolean.parseBoolean gives true only for "true" in any letter case, so the
            // rewrite's "True" reads back as true and any other text reads as false.
            DadoDocSefa NovoDadoDoc = new DadoDocSefa();
            
            NovoDadoDoc.SEFA  = campo[1].trim();
            NovoDadoDoc.doc        = campo[2].trim();
            NovoDadoDoc.TemAutenticacao  = Boolean.parseBoolean(campo[3].trim());            
            NovoDadoDoc.EndConsulta = campo[4].trim();
            NovoDadoDoc.EndTransmissao = campo[5].trim();
            // A DOCSEFA line with only 6 fields gets CONTRIBUINTES_DE_TODAS_UFS and
            // AUTENTICAR_CONTRIBUINTES_DE_TODAS_UFS, both 0.
            if (campo.length > 6)
              NovoDadoDoc.TipoContribuintes = Integer.parseInt(campo[6].trim());
            else
              NovoDadoDoc.TipoContribuintes = parametros.CONTRIBUINTES_DE_TODAS_UFS;
            if (campo.length > 7)
              NovoDadoDoc.TipoAutenticacao = Integer.parseInt(campo[7].trim());
            else
              NovoDadoDoc.TipoAutenticacao = parametros.AUTENTICAR_CONTRIBUINTES_DE_TODAS_UFS;
            if (campo.length > 8)
            {
              NovoDadoDoc.TemComprovante = Boolean.parseBoolean(campo[8].trim());
            }
            else
            {
              // A missing field 8 means true, while a present field that is not "true" means
              // false.
              NovoDadoDoc.TemComprovante = true;
            }            
            if (campo.length > 9)
            {
              NovoDadoDoc.SenhaTedServer = campo[9].trim();
            }
            else
            {
              NovoDadoDoc.SenhaTedServer = "";
            }
            parametros.InfoDocSefa.add(NovoDadoDoc);            
          }
        }
      }
    }    
  }
  
  /**
   * Sets the version to 0.0.0, not the -1 marker LerParametro uses. A following AtualizarParametro
   * would then write VERSAO;0.0.0, and TestarVersaoParametros would return -1 for any version
   * above 0.0.0.
   */
  public void IniciarParametro()
  {
    parametros.Maior_VersaoParametros      = 0;
    parametros.Menor_VersaoParametros      = 0;
    parametros.Revisao_VersaoParametros    = 0;  
  }
  /**
   * True when some SEFA with UF estado lists doc exactly in TipoDocumento, counting codes added by
   * CONTSEFA lines.
   */
  private boolean SefaTemDoc(String estado, String doc)
  {
    for (int i=0; i<parametros.SEFA.size(); i++)
    {
      if (SEFA.get(i).UF.equals(estado))
      {
        for (int j=0; j<SEFA.get(i).TipoDocumento.size(); j++)
        {
          if (SEFA.get(i).TipoDocumento.get(j).equals(doc))
            return(true);
        }
      }
    }
    return(false);
  }
  
  /**
   * Copies NomeArquivo record by record into NomeArquivo+".NOVO". Each section is replaced with
   * the in-memory lists where its first line appears, and later lines of that kind are dropped.
   * FiltroUF "" keeps every UF; otherwise only that UF's SEFA, UF and DOCSEFA lines are written,
   * while every DOCUMENTO line is written. Returns 0 after deleting NomeArquivo, or 1 after an
   * error dialog or a No answer, with both files closed and NomeArquivo kept. The lists must
   * already be loaded by LerParametro.
   */
  public int AtualizarParametro(String NomeArquivo, String FiltroUF) 
  {
    byte[] MsgErro = new byte[Global.TamMsgErro];
    byte[] Buffer = new byte[Global.TamBuffer];  
    IntByReference Lido = new IntByReference();
    boolean JaLeuDocumento = false;
    boolean JaLeuDocSefa   = false;
    String NomeArquivoSalvo;
    String resto = null;
    
    String Titulo = "Atualizando Arquivo de Parâmetros";
    String txt;
    int i, j, retorno;
    
    retorno = Principal.ted_lib.AbrirArquivoCripto(NomeArquivo, MsgErro, Global.TamMsgErro);
    if (retorno != 0)
    {
      String msg;
      
      msg = diversos.ByteToString(MsgErro);
      diversos.playSound("Erro");
      JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
      return(1);
    }
    
    NomeArquivoSalvo = NomeArquivo+".NOVO";
    // If creating the output fails, the source opened above is closed as well.
    retorno = Principal.ted_lib.CriarArquivoEncripto(NomeArquivoSalvo, MsgErro, Global.TamMsgErro);
    if (retorno != 0)
    {
      String msg;
      
      msg = diversos.ByteToString(MsgErro);
      diversos.playSound("Erro");
      JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
      Principal.ted_lib.FecharArquivoCripto();
      Principal.ted_lib.FecharArquivoEncripto(); 
      return(1);
    }
    
    boolean JaLeuVersao = false;
    JaLeuDocumento = false;
    boolean JaLeuSEFA = false;
    boolean JaLeuUF = false;
    // Each JaLeu flag records that its section has already been emitted, so later lines of that
    // kind hit continue and are not copied.
    while(true)
    {
      retorno = Principal.ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErro, Global.TamMsgErro, Lido);
      if (retorno != 0)
      {
        String msg;
        
        msg = diversos.ByteToString(MsgErro);
        if (msg.length() > 0)
        {
          diversos.playSound("Erro");
          JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
          Principal.ted_lib.FecharArquivoCripto();
          Principal.ted_lib.FecharArquivoEncripto();
          return(1);
        }
        // End of input closes both files and deletes the source; the rewritten data remains at the
        // .NOVO path.
        if (Lido.getValue() == 0)
        {
          retorno = Principal.ted_lib.FecharArquivoCripto();
          Principal.ted_lib.FecharArquivoEncripto();     
          (new File(NomeArquivo)).delete();
          return(0);                  
        }
      }
      String msg;
      String[] campo;            
      // linha keeps the original text. Only the branches below replace it, and the final else
      // writes it unchanged.
      String linha = diversos.NBytesToString(Buffer, Lido.getValue());
      
      // Linhas vazias e comentários ('#') são copiadas sem alteração
      if ((Lido.getValue() > 0) && (Buffer[0] != '#'))
      {
          campo = linha.split(";");          
          if (campo[0].equals("VERSAO"))
          {
            if (JaLeuVersao)
              continue;
            JaLeuVersao = true;
            // Rebuilt from the version fields; for example, Maior 2, Menor 10 and Revisao 4 give
            // "VERSAO;2.10.4".
            linha  = "VERSAO;";
            linha += parametros.Maior_VersaoParametros+".";                        
            linha += parametros.Menor_VersaoParametros+".";            
            linha += parametros.Revisao_VersaoParametros;            
            retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
            if (retorno != 0)
            {
              msg = diversos.ByteToString(MsgErro);
              diversos.playSound("Erro");
              JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
              Principal.ted_lib.FecharArquivoCripto();
              Principal.ted_lib.FecharArquivoEncripto();            
              return(1);
            }               
          }
          else
          {
            // COMENTARIOS has no flag, so every such line is replaced and two of them in the
            // source become two identical lines.
            if  ((campo[0].equals("COMENTARIOS")))
            {
              linha  = "COMENTARIOS;";
              linha += parametros.ComentariosVersao;
              retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
              if (retorno != 0)
              {
                msg = diversos.ByteToString(MsgErro);
                diversos.playSound("Erro");
                JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                Principal.ted_lib.FecharArquivoCripto();
                Principal.ted_lib.FecharArquivoEncripto();            
                return(1);
              }             
            }
            else
            {
              if (campo[0].equals("DOCUMENTO"))
              {
                if (JaLeuDocumento)
                  continue;
                JaLeuDocumento = true;   
                // Each document is checked just before its line is written. A failure returns 1
                // with the earlier DOCUMENTO lines already in the .NOVO file.
                for (i=0; i<parametros.Documento.size(); i++)
                {                  
                  if (parametros.Documento.get(i).tipo.trim().length() == 0)
                  {
                    txt = "O documento da linha "+(i+1)+" não tem tipo definido!";
                    diversos.playSound("Erro");
                    JOptionPane.showMessageDialog(null, txt, Titulo, JOptionPane.ERROR_MESSAGE);
                    Principal.ted_lib.FecharArquivoCripto();
                    Principal.ted_lib.FecharArquivoEncripto();            
                    return(1);                    
                  }
                  if (parametros.Documento.get(i).Icone == 0)
                  {
                    txt = "Documento "+parametros.Documento.get(i).tipo+" não tem ícone definido!";
                    diversos.playSound("Erro");
                    JOptionPane.showMessageDialog(null, txt, Titulo, JOptionPane.ERROR_MESSAGE);
                    Principal.ted_lib.FecharArquivoCripto();
                    Principal.ted_lib.FecharArquivoEncripto();            
                    return(1);                    
                  }
                  // Only PROC_ESPECIAL documents may have an empty Classe.
                  if ((parametros.Documento.get(i).Processamento != parametros.PROC_ESPECIAL) &&
                      (parametros.Documento.get(i).Classe.trim().length() == 0))
                  {
                    txt = "A classe para o documento "+parametros.Documento.get(i).tipo+" não está definida!";
                    diversos.playSound("Erro");
                    JOptionPane.showMessageDialog(null, txt, Titulo, JOptionPane.ERROR_MESSAGE);
                    Principal.ted_lib.FecharArquivoCripto();
                    Principal.ted_lib.FecharArquivoEncripto();            
                    return(1);                    
                  }
                  if ((parametros.Documento.get(i).Processamento == parametros.PROC_PADRAO) && 
                      (parametros.Documento.get(i).StringReconhecimento.equals(parametros.Documento.get(i).tipo)) )
                  {
                    txt = "String diferente do tipo de Documento ("+parametros.Documento.get(i).StringReconhecimento+" != "+parametros.Documento.get(i).tipo+")!";
                    diversos.playSound("Erro");
                    JOptionPane.showMessageDialog(null, txt, Titulo, JOptionPane.ERROR_MESSAGE);
                    Principal.ted_lib.FecharArquivoCripto();
                    Principal.ted_lib.FecharArquivoEncripto();            
                    return(1);                    
                  }
                  
                  // Fields go out in the order LerParametro reads them. An empty string becomes "
                  // " so the field survives the split on reload; for example, an empty Validacao
                  // gives "DOCUMENTO;C;T; ;…" and reloads as "". Eh_RS is written as "RS" or "--".
                  linha = "DOCUMENTO;"; 
                  if (parametros.Documento.get(i).Classe.equals(""))
                    linha += " ;";
                  else
                    linha += parametros.Documento.get(i).Classe+";";
                  if (parametros.Documento.get(i).tipo.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).tipo+";";
                  if (parametros.Documento.get(i).Validacao.equals(""))
                    linha += " ;";
                  else                                        
                    linha += parametros.Documento.get(i).Validacao+";";
                  linha += parametros.Documento.get(i).TamRegistro+";";
                  if (parametros.Documento.get(i).NomeArqEntrada.equals(""))
                    linha += " ;";
                  else
                    linha += parametros.Documento.get(i).NomeArqEntrada+";";
                  linha += parametros.Documento.get(i).PosicaoInicialReconhecimento +";";
                  if (parametros.Documento.get(i).StringReconhecimento.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).StringReconhecimento +";";                        
                  if (parametros.Documento.get(i).Eh_RS)
                    linha += "RS;";
                  else
                    linha += "--;";                    
                  linha += parametros.Documento.get(i).PosicaoInicialUF + ";";                     
                  if (parametros.Documento.get(i).SiglaAutorizacao.equals(""))
                    linha += " ;";                    
                  else
                    linha += parametros.Documento.get(i).SiglaAutorizacao+ ";";         
                  if (parametros.Documento.get(i).Descricao.equals(""))
                    linha += " ;";                    
                  else
                    linha += parametros.Documento.get(i).Descricao+";";
                  linha += parametros.Documento.get(i).Processamento+";";
                  linha += parametros.Documento.get(i).Icone+";";
                  linha += parametros.Documento.get(i).PosicaoCRC+";";
                  if (parametros.Documento.get(i).PalavraChaveCRC.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).PalavraChaveCRC+";";                        
                  if (parametros.Documento.get(i).VersaoDoc.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).VersaoDoc+";";                        
                  if (parametros.Documento.get(i).VersaoTedExigida.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).VersaoTedExigida+";";                        
                  // The last field has no trailing ';' unless it is empty. In that case " ;" still
                  // gives 19 fields after the reload split.
                  if (parametros.Documento.get(i).VersaoGerarMidiaTED.equals(""))
                    linha += " ;";
                  else                    
                    linha += parametros.Documento.get(i).VersaoGerarMidiaTED;                        
                  retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                  if (retorno != 0)
                  {
                    msg = diversos.ByteToString(MsgErro);
                    diversos.playSound("Erro");
                    JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                    Principal.ted_lib.FecharArquivoCripto();
                    Principal.ted_lib.FecharArquivoEncripto();                        
                    return(1);
                  }    
                }
              }
              else
              {
                if (campo[0].equals("SEFA"))
                {
                  // The whole SEFA section, including its CONTSEFA continuations, is emitted at
                  // the first SEFA line.
                  if (JaLeuSEFA)
                    continue;
                  JaLeuSEFA = true;                  
                  int InfoDocGIA;
                  for (i=0; i<parametros.SEFA.size(); i++)
                  {
                    if ((FiltroUF.equals("")) || (parametros.SEFA.get(i).UF.equals(FiltroUF)))
                    {
                      boolean EnviaGIA = false;
                      // docs starts as " ", so a SEFA with no codes still writes a non-empty field
                      // 2.
                      String GIA_Consulta, GIA_Transmissao, docs = " ";
                      for (j=0; j<parametros.SEFA.get(i).TipoDocumento.size(); j++)
                      {
                        if (j==0)
                          docs = parametros.SEFA.get(i).TipoDocumento.get(j);
                        else
                          docs += ","+parametros.SEFA.get(i).TipoDocumento.get(j);
                        if (parametros.SEFA.get(i).TipoDocumento.get(j).equals("GIAST02"))
                          EnviaGIA = true;
                      }
                      // Fields 3 and 4 of the SEFA line come from the DOCSEFA entry for this UF
                      // and GIAST02. Without one, fixed text takes their place, and the user is
                      // asked to confirm only when the SEFA lists GIAST02.
                      InfoDocGIA = parametros.BuscaInfoDocSefa(parametros.SEFA.get(i).UF, "GIAST02");
                      if (InfoDocGIA == -1)
                      {
                        if (EnviaGIA)
                        {
                          txt = "AVISO: Os documentos GIAST02 para "+parametros.SEFA.get(i).UF+" não estão configurados adequadamente.\n";                      
                          txt+= "Em conseqüência disso, os TEDs versão 2.x não poderão enviá-los para este órgão.\n";
                          txt+= "Deseja continuar?";
                          // Answering No stops the rewrite with 1.
                          if (JOptionPane.showConfirmDialog(null, txt, "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                          {
                            Principal.ted_lib.FecharArquivoCripto();
                            Principal.ted_lib.FecharArquivoEncripto();            
                            return(1);
                          }
                        }
                        GIA_Consulta = "Erro de versão! Atualize seu TED.";
                        GIA_Transmissao = "ERRO";
                      }
                      else
                      {
                        GIA_Consulta = parametros.InfoDocSefa.get(InfoDocGIA).EndConsulta;
                        GIA_Transmissao = parametros.InfoDocSefa.get(InfoDocGIA).EndTransmissao;
                      }
                      linha = "SEFA;";
                      linha += parametros.SEFA.get(i).UF+";";
                      linha += docs+";";
                      linha += GIA_Consulta+";";
                      linha += GIA_Transmissao+";";
                      linha += parametros.SEFA.get(i).EndAtualizacao+";";
                      linha += parametros.SEFA.get(i).Orgao;
                      if (parametros.SEFA.get(i).CNPJ != null)
                        linha += ";"+parametros.SEFA.get(i).CNPJ;

                      // Linhas acima de 255 caracteres: os documentos excedentes vão para uma linha CONTSEFA
                      // Without a comma to split at, the long line is written whole, with no CONTSEFA.
                      int excesso = linha.length() - 255;
                      resto = "";
                      // Example: a 300-character line with 200 characters of docs gives excesso
                      // 45, so the search starts at index 155 and walks left to the nearest ','.
                      // Cutting there removes at least 45 characters from docs, which brings the
                      // rebuilt line to 255 or fewer, and the codes after that comma go to resto.
                      if (excesso > 0)
                      {
                        for (j=docs.length()-excesso; j>=0; j--)
                        {
                          if (docs.substring(j, j+1).equals(","))
                          {
                            resto = docs.substring(j+1);
                            docs = docs.substring(0, j);
                            linha = "SEFA;";
                            linha += parametros.SEFA.get(i).UF+";";
                            linha += docs+";";
                            linha += GIA_Consulta+";";
                            linha += GIA_Transmissao+";";
                            linha += parametros.SEFA.get(i).EndAtualizacao+";";
                            linha += parametros.SEFA.get(i).Orgao;
                            if (parametros.SEFA.get(i).CNPJ != null)
                              linha += ";"+parametros.SEFA.get(i).CNPJ;
                            break;
                          }
                        }
                      }
                      else
                      {
                        resto = "";
                      }
                      retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                      if (retorno != 0)
                      {
                        msg = diversos.ByteToString(MsgErro);
                        diversos.playSound("Erro");
                        JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                        Principal.ted_lib.FecharArquivoCripto();
                        Principal.ted_lib.FecharArquivoEncripto();            
                        return(1);
                      }
                      // resto goes out as a CONTSEFA line right after its SEFA line, and
                      // LerParametro merges it back into the same TipoDocumento. A No answer to
                      // the warning returns 1 after both lines are already written.
                      if (resto.length() > 0)
                      {
                        linha = "CONTSEFA;"+parametros.SEFA.get(i).UF+";"+resto;
                        retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                        if (retorno != 0)
                        {
                          msg = diversos.ByteToString(MsgErro);
                          diversos.playSound("Erro");
                          JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                          Principal.ted_lib.FecharArquivoCripto();
                          Principal.ted_lib.FecharArquivoEncripto();            
                          return(1);
                        }
                        txt = "AVISO: Os documentos "+resto+" para "+parametros.SEFA.get(i).UF;
                        txt+= "\nnão serão aceitos por TEDs anteriores à versão 3.6.5.\n";
                        txt+= "Deseja continuar?";                            
                        diversos.playSound("Erro");
                        if (JOptionPane.showConfirmDialog(null, txt, "", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                        {
                          Principal.ted_lib.FecharArquivoCripto();
                          Principal.ted_lib.FecharArquivoEncripto();            
                          return(1);
                        }
                      }
                    }
                  }
                }
                else
                {
                  if (campo[0].equals("CONTSEFA"))
                  {
                    // Linhas CONTSEFA são regravadas junto com as linhas SEFA
                  }
                  else
                  {
                    if (campo[0].equals("UF"))
                    {
                      if (JaLeuUF)
                        continue;
                      // Written from DadoUF in its sorted order, all at once, where the first UF
                      // line was.
                      JaLeuUF = true;
                      for (i=0; i<parametros.DadoUF.size(); i++)
                      {    
                        if ((FiltroUF.equals("")) || (parametros.DadoUF.get(i).Sigla.equals(FiltroUF)))
                        {
                          linha  = "UF;";
                          linha += parametros.DadoUF.get(i).Sigla+";";
                          linha += parametros.DadoUF.get(i).Nome;                        
                          retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                          if (retorno != 0)
                          {
                            msg = diversos.ByteToString(MsgErro);
                            diversos.playSound("Erro");
                            JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                            Principal.ted_lib.FecharArquivoCripto();
                            Principal.ted_lib.FecharArquivoEncripto();            
                            return(1);
                          }             
                        }
                      }
                    }
                    else
                    {
                      if (campo[0].equals("DOCSEFA"))
                      {
                        String str_aut, str_comp;
                        if (JaLeuDocSefa)
                          continue;
                        JaLeuDocSefa = true;
                        for (i=0; i<parametros.InfoDocSefa.size(); i++)
                        {
                          // An entry is written only if it passes the UF filter and its SEFA still
                          // lists the document, so entries for unlisted documents disappear from
                          // the new file.
                          if (((FiltroUF.equals("")) || (parametros.InfoDocSefa.get(i).SEFA.equals(FiltroUF))) &&
                              (SefaTemDoc(parametros.InfoDocSefa.get(i).SEFA, parametros.InfoDocSefa.get(i).doc)))
                          {
                            if (parametros.InfoDocSefa.get(i).TemAutenticacao)
                              str_aut = "True";
                            else
                              str_aut = "False";
                            if (parametros.InfoDocSefa.get(i).TemComprovante)
                              str_comp = "True";
                            else
                              str_comp = "False";                          
                            linha  = "DOCSEFA;";
                            linha += parametros.InfoDocSefa.get(i).SEFA+";";
                            linha += parametros.InfoDocSefa.get(i).doc+";";
                            linha += str_aut+";";
                            linha += parametros.InfoDocSefa.get(i).EndConsulta+";";   
                            linha += parametros.InfoDocSefa.get(i).EndTransmissao+";";
                            // All ten fields are written, so a reload no longer falls back to
                            // defaults for the optional ones.
                            linha += parametros.InfoDocSefa.get(i).TipoContribuintes+";";
                            linha += parametros.InfoDocSefa.get(i).TipoAutenticacao+";";
                            linha += str_comp+";";
                            linha += parametros.InfoDocSefa.get(i).SenhaTedServer;
                            retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                            if (retorno != 0)
                            {
                              msg = diversos.ByteToString(MsgErro);
                              diversos.playSound("Erro");
                              JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                              Principal.ted_lib.FecharArquivoCripto();
                              Principal.ted_lib.FecharArquivoEncripto();            
                              return(1);
                            }                        
                          }
                        }
                      }
                      else
                      {
                        // Any other keyword is copied through unchanged.
                        retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
                        if (retorno != 0)
                        {
                          msg = diversos.ByteToString(MsgErro);
                          diversos.playSound("Erro");
                          JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
                          Principal.ted_lib.FecharArquivoCripto();
                          Principal.ted_lib.FecharArquivoEncripto();            
                          return(1);
                        }
                      }
                    }
                  }
                }
              }
            }
          }
      }
      else
      {
        retorno = Principal.ted_lib.GravarArquivoEncripto(linha, MsgErro, Global.TamMsgErro);            
        if (retorno != 0)
        {
          msg = diversos.ByteToString(MsgErro);
          diversos.playSound("Erro");
          JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
          Principal.ted_lib.FecharArquivoCripto();
          Principal.ted_lib.FecharArquivoEncripto();            
          return(1);
        }
      }
    }
  }
  /**
   * Compares "maior.menor.revisao" in versao with the loaded version part by part. Returns -1 when
   * the loaded one is older, 1 when it is newer and 0 when they are equal. Example: loaded 2.5.3
   * against "2.6.0" ties on maior, then 5 < 6 returns -1; against "2.4.9", 5 > 4 returns 1. After
   * a load with no VERSAO line, Maior is -1, so any non-negative maior gives -1.
   */
  public static int TestarVersaoParametros(String versao)
  {
    String[] campo;
    int maior, menor, revisao;
    
    campo = versao.split("\\.");
    maior   = Integer.parseInt(campo[0]);
    menor   = Integer.parseInt(campo[1]);
    revisao = Integer.parseInt(campo[2]);
    // SincronizarSempre forces -1, but only after versao has been parsed, so a malformed string
    // still throws.
    if (form_enviando.SincronizarSempre)
      return(-1);
    if (parametros.Maior_VersaoParametros < maior)
      return(-1);
    else
    {
      if (parametros.Maior_VersaoParametros > maior)
        return(1);
    }
    if (parametros.Menor_VersaoParametros < menor)
      return(-1);
    else
    {
      if (parametros.Menor_VersaoParametros > menor)
        return(1);
    }
    if (parametros.Revisao_VersaoParametros < revisao)
      return(-1);
    else
    {
      if (parametros.Revisao_VersaoParametros > revisao)
        return(1);
    }    
    return(0);
  }
}
