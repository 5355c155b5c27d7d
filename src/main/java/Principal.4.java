import com.sun.jna.ptr.IntByReference;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class Principal extends javax.swing.JFrame {

	private static int PaginaAtual = 0;
	private boolean ModificouConfiguracoes = false;

    private static boolean DeveAtualizarLista = false;
	
    // O campo abaixo é utilizado para conter o arquivo atualmente aberto
    // (ele serve para identificar o arquivo selecionado para envio)
    private Enviar.TEnviar InfoAberto;
	
	/**
	 * Opens the URI in the system browser. Does nothing when Desktop is unsupported, and an
	 * IOException from browse is swallowed, so the caller gets no sign of failure.
	 */
	protected void open(URI uri) {
		if (Desktop.isDesktopSupported()) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) {}
		}
	}

    public static boolean DeveGerarArquivoResultado = false;

	// Esta variavel referencia a propria janela
	static Principal frame;

    private static JTextField textField_Email;
    private static JTextField textField_Email2;
    private static JTextField textField_PastaComprovantes;
	static JTable table_ListaComprovantes;
	private JTabbedPane tabbedPane_Aba;
	private static JCheckBox chckbx_ExigirAutenticacao;
	private static JLabel lbl_CaixaPostal;
	
    protected void BotaoRemoverComprovante_Click() {
    	
    	String Titulo = "Removendo Comprovante";

        int quantos = Principal.table_ListaComprovantes.getSelectedRowCount();
        int vals[] = Principal.table_ListaComprovantes.getSelectedRows();

    	if(quantos == 0) {
    		diversos.playSound("Aviso");
    		JOptionPane.showMessageDialog(null, "Nenhum comprovante foi selecionado!", Titulo, JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	int res;
    	if(quantos == 1) 
    	    res = JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja remover o comprovante selecionado?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    	else
            res = JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja remover os "+quantos+" comprovantes selecionados?", Titulo, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);       

    	if( res == JOptionPane.YES_OPTION ) {

    		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    		frame.setCursor(hourglassCursor);
    		
    		for(int i=0; i<quantos; i++) {
        		// Selected rows are view indices and can differ from model indices once the table
        		// is sorted. obterTag then maps the model row to the index in
        		// ted_client.Comprovantes.
        		int j = Principal.table_ListaComprovantes.convertRowIndexToModel(vals[i]);
        		int qual = tbmComprovantes.obterTag(j);

        		boolean deu_erro = false;
        		
                String NomeArquivoImp = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
        		
                try {
	                File f = new File(NomeArquivoImp);
	                f.delete();
                }                	
                catch(Exception e) {
                	diversos.playSound("Aviso");
                	JOptionPane.showMessageDialog(null, "Erro removendo arquivo "+NomeArquivoImp+". Erro "+e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                	deu_erro = true;
                }
                if(!deu_erro) {
                	// se tudo correu bem com a remoção do arquivo, vamos tentar remover o seu registro 
                	
                	NomeArquivoImp = NomeArquivoImp.substring(0, NomeArquivoImp.length()-3)+"ENV";
                	try {
                		File f = new File(NomeArquivoImp);
                		f.delete();
                	}
                	catch(Exception e) {
                	}

                	// Only the entry is flagged here. The table is rebuilt once after the loop, so
                	// the indices in vals stay valid for every pass.
                	ted_client.Comprovantes.get(qual).Removido = true;
                }
    		}

    		ListarComprovantes(true);
    		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    		frame.setCursor(hourglassCursor);
    	}
    }

    protected void BotaoRemoverAgendamento_Click() {

    	// The agenda must not be edited unless EsperaAgendaDesativa returns true.
    	if (!EsperaAgendaDesativa()) return;

        boolean incompletos = false;
    	
        int quantos = table_ListaAgendamentos.getSelectedRowCount();
        int vals[] = table_ListaAgendamentos.getSelectedRows();

        int i, j, qual;
        
        // verificar se os itens estão completos
        for(i=0; i<quantos; i++) {
    		j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
        	qual = tbmAgendamentos.obterTag(j);
        	// An entry whose ultimo_evento is not 2 counts as incomplete. Confirmation is asked
        	// only if at least one selected entry is incomplete, so fully completed entries are
        	// removed without a prompt.
        	if(Agenda.Agendamento.get(qual).ultimo_evento != 2)
        		incompletos = true;
        }
        
    	if(quantos == 0) {
    		diversos.playSound("Aviso");
    		JOptionPane.showMessageDialog(null, "Nenhum agendamento selecionado!", "", JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	if(incompletos) {
        	if(quantos == 1) {
                // Only an explicit No cancels. Closing the dialog returns CLOSED_OPTION, and the
                // removal goes on.
                if (JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja cancelar o agendamento selecionado?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    return;
        	}
        	else {
                if (JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja cancelar os "+quantos+" agendamentos selecionados?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION)
                    return;
        	}
            	
    	}

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);

        for(i=quantos-1; i>=0; i--) {

    		j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
        	qual = tbmAgendamentos.obterTag(j);

        	// NumAgendamentos and Removido change only when ApagarAgendamento reports success.
        	// Entries it refuses stay untouched.
        	if(Agenda.ApagarAgendamento(qual)) {
        		Agenda.NumAgendamentos--;
        		Agenda.Agendamento.get(qual).Removido = true;
        		
        		// Temos que remover também o arquivo do histórico deste agendamento
        		File f = new File(Agenda.Agendamento.get(qual).arquivo_historico);
        		f.delete();
        		
        	}
        	
        }

        // GravarAgenda runs before the in-memory list is cleared. The list and the table model are
        // then refilled together, so tags from obterTag match indices in Agenda.Agendamento again.
        GravarAgenda();

        Agenda.Agendamento.clear();
        tbmAgendamentos.ApagarDados();
        PreencherAgenda();

        hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        frame.setCursor(hourglassCursor);
    }

    protected void BotaoInfo_Click() {

    	if(table_ListaAgendamentos.getRowCount() == 0) return;
    	
        // Verificando se existe algum item na lista que esteja marcado
        int i = table_ListaAgendamentos.getSelectedRow();

        if(i == -1) return;

		int j = table_ListaAgendamentos.convertRowIndexToModel(i);
    	int qual = tbmAgendamentos.obterTag(j);

    	Agenda.DadoAgenda da = Agenda.Agendamento.get(qual);
    	
    	// -1 marks a document type or destination that could not be resolved. Both values are used
    	// as list indices below.
    	if(da.NumTipoDoc == -1 || da.NumSefa == -1) {

    		diversos.playSound("Erro");
    		JOptionPane.showMessageDialog(null, "Este arquivo não tem informações válidas e portanto não poderá ser enviado!", "", JOptionPane.ERROR_MESSAGE);
    		return;
    		
    	}

    	String Titulo = "Informações sobre o documento "+da.DescricaoDocumento;
    	
        form_info dialog = new form_info();
        dialog.setTitle(Titulo);

		String txt;
		// Long names keep the first 15 and the last 40 characters. A 100-character name is shown
		// as 58 characters, and the full name stays in the tooltip.
		if(da.Arquivo.length() > 40) {
			txt = da.Arquivo.substring(0, 15) + "..." + da.Arquivo.substring(da.Arquivo.length() - 40);
		}
		else
			txt = da.Arquivo;

        dialog.lbl_arquivo.setText(txt);
        dialog.lbl_arquivo.setToolTipText(da.Arquivo);
        dialog.lbl_destino.setText(parametros.SEFA.get(da.NumSefa).UF);
        if(da.eh_teste) dialog.lbl_teste.setVisible(true);
        
		// For these two types the e-mail is hidden when the destination issues no receipt. If
		// BuscaInfoDocSefa returns -1, the e-mail stays visible.
		if(da.NomeTipoDoc.equals("CONV5795-32b") || da.NomeTipoDoc.equals("CONV579532v2")) {
            
			int IndiceDocSefa = parametros.BuscaInfoDocSefa(da.UFSefa, da.NomeTipoDoc);
			
			if(IndiceDocSefa != -1)
				if(!parametros.InfoDocSefa.get(IndiceDocSefa).TemComprovante) {
					dialog.lbl_email.setVisible(false);
					dialog.lbl_StaticEmail.setVisible(false);
				}
		}

		dialog.lbl_email.setText(da.Email);
        dialog.lbl_remetente.setText(da.Remetente);
        
        if(!da.Remetente.equals("")) {
            dialog.lbl_static_remetente.setVisible(true);
        }
        
        // Groups thousands with the default locale's separator. For example, 1234567 shows as
        // "1.234.567" under a Portuguese locale.
        NumberFormat frm = new DecimalFormat("###,###,###,##0");
        dialog.lbl_tamanho.setText(frm.format(da.TamanhoArquivo)+" bytes");

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
        dialog.lbl_data.setText(formatter.format(da.DataArquivo));

        // Version lines are shown only for Processamento 3 or 4.
        if(parametros.Documento.get(da.NumTipoDoc).Processamento == 3 || parametros.Documento.get(da.NumTipoDoc).Processamento == 4) {
            dialog.lbl_static_adicional1.setText("Versão Documento:");
        	dialog.lbl_static_adicional1.setVisible(true);
            dialog.lbl_adicional1.setText(da.VersaoDoc);
            dialog.lbl_adicional1.setVisible(true);
            
            dialog.lbl_static_adicional2.setText("Versão GerarMidiaTED:");
            dialog.lbl_static_adicional2.setVisible(true);
            dialog.lbl_adicional2.setText(da.VersaoDLL);
            dialog.lbl_adicional2.setVisible(true);
        	
        }
        
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);    	

    }

    protected void TabStrip1_Click() {
		
        String Titulo = "Informando E-mail";

        // Settings are checked only when leaving page 0 after a change. Each failure reselects tab
        // 0 and returns before PaginaAtual is updated, so the user stays on the settings page.
        if(PaginaAtual == 0 && ModificouConfiguracoes) {

            // caso texto inválido (não é um email)
			if(!diversos.ValidaEmail(textField_Email.getText())) {
				diversos.playSound("Erro");

				JOptionPane.showMessageDialog(null, "Você precisa informar um E-mail válido", Titulo, JOptionPane.ERROR_MESSAGE);
				tabbedPane_Aba.setSelectedIndex(0);
				return;
			}
			
	        if(!textField_Email.getText().equals(textField_Email2.getText())) {
				diversos.playSound("Erro");
	        	JOptionPane.showMessageDialog(null, "O E-mail não confere", Titulo, JOptionPane.ERROR_MESSAGE);
	        	tabbedPane_Aba.setSelectedIndex(0);
	        	return;
	        }

		    // The e-mail is applied in memory before the folder is checked. SalvarConfiguracoes is
		    // reached only when every check passes.
		    ted_client.EmailContribuinte = textField_Email.getText(); 
	        lbl_CaixaPostal.setText(ted_client.EmailContribuinte);
			
			// Se o diretório não existir ele não irá entrar na variável nova
	        if(!diversos.ValidaPasta(textField_PastaComprovantes.getText(), "Pasta de Comprovantes")) {
	        	tabbedPane_Aba.setSelectedIndex(0);
	        	return;
	        }

			// Verificando se a pasta existe ou não, caso não exista mostra um aviso
	        File f = new File(textField_PastaComprovantes.getText());

	        // A missing folder only produces a warning; its path is still stored below.
	        if(!f.exists()) 
	            JOptionPane.showMessageDialog(null, "Pasta inválida!", "", JOptionPane.ERROR_MESSAGE);
        
	        ted_client.NomeDiretorioSalvamento = f.getPath();
	        textField_PastaComprovantes.setText(ted_client.NomeDiretorioSalvamento);
		    // Makes page 3 reload the receipt list the next time it is opened.
		    DeveAtualizarLista = true;

		    if(chckbx_ExigirAutenticacao.isSelected())
		    	ted_client.OpcaoExigirAutenticacao = true;
		    else
		        ted_client.OpcaoExigirAutenticacao = false;
		    
        	ted_client.SalvarConfiguracoes();
        }

	    if(PaginaAtual == 2) 
	        GravarAgenda();
		
		// -2 makes one tab change pass without any processing and resets the page to 0.
		if(PaginaAtual == -2) {
	        PaginaAtual = 0;
	        return;
		}
		
		PaginaAtual = getTabbedPane_AbaSelectedIndex();
		
		if(PaginaAtual == 0) {
        	ModificouConfiguracoes = false;
        }
        else
        if(PaginaAtual == 3 && DeveAtualizarLista) { 
	        ListarComprovantes(true);
		    DeveAtualizarLista = false;
	    }
		else
		if(PaginaAtual == 5) {
			PreencherSobre();
		}
		else
        	if(PaginaAtual == 1) {
        		// nada a fazer nesta aba
        	}
        	else if(PaginaAtual == 4) {
        		PreencherTestar();
        	}
        	else if(PaginaAtual == 2) {
        		AtualizaBotaoReabilitar();
        	}

		tabbedPane_Aba.setSelectedIndex(PaginaAtual);
    }

    private static JButton btn_Enviar;
    private static JButton btn_Agendar;
    
    static JTable table_ListaAgendamentos;

	protected void BotaoAbrirComprovante_Click() {
			
		// The same sizes are passed to the native calls, so they know how much they may write into
		// each buffer.
		byte[] Buffer = new byte[Global.TamBuffer];
		byte[] MsgErro = new byte[Global.TamMsgErro];

		IntByReference Lido = new IntByReference();

		String msg;

		String Titulo = "Abrindo Comprovante";
		
        // Verificando se existe algum item na lista que esteja marcado
        int i = Principal.table_ListaComprovantes.getSelectedRow();
        if(i == -1) {
    		diversos.playSound("OK");
            JOptionPane.showMessageDialog(null, "Nenhum comprovante foi selecionado.", Titulo, javax.swing.JOptionPane.INFORMATION_MESSAGE);
             return;
        }

		int j = Principal.table_ListaComprovantes.convertRowIndexToModel(i);
		int IndiceComprovante = tbmComprovantes.obterTag(j);
		
        String NomeArquivoImp = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(IndiceComprovante).Arquivo;

        // Caso o recibo da secretaria da fazenda de destino seja Conv5795-32b fazer abaixo:
        if(parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo.equals("CONV5795-32b") || parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo.equals("CONV579532v2")) {
        	
			int IndiceDocSefa = parametros.BuscaInfoDocSefa(ted_client.Comprovantes.get(IndiceComprovante).UF_Destino,parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo);
			
			// Destinations without their own receipt get printing instructions instead, and the
			// file is never opened.
			if(IndiceDocSefa != -1)
				if(!parametros.InfoDocSefa.get(IndiceDocSefa).TemComprovante) {
					
					diversos.playSound("OK");
		        	JOptionPane.showMessageDialog(null,
		        		"Imprima este recibo selecionando o arquivo "+ted_client.Comprovantes.get(IndiceComprovante).ArquivoTED+"\n"+
		        		"na pasta \u00b4Mídias\u00b4 do programa Validador Sintegra.\n\n"+
		        		"Para maiores informações clique no botão Ajuda.",
		        		Titulo, javax.swing.JOptionPane.INFORMATION_MESSAGE);
		        	return;
				}
		}

        // A nonzero return means failure, with the text placed in MsgErro.
        if(ted_lib.AbrirArquivoCripto(NomeArquivoImp, MsgErro, Global.TamMsgErro) != 0) {
            msg = null;
            msg = diversos.ByteToString(MsgErro);
    		diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
   	        
	    	form_validacao dialog = new form_validacao();
		    int conta = 0;
		    
		    // as tres primeiras linhas sao mostradas em negrito
        	while(ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErro, Global.TamMsgErro, Lido) == 0) {
            	String linha = diversos.NBytesToString(Buffer, Lido.getValue());
        	    dialog.doc.insertString(dialog.doc.getLength(), linha+"\n",(conta++ < 3) ? form_validacao.negrito : form_validacao.normal);
		    }
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		    dialog.setModal(true);
		    dialog.setVisible(true);
            dialog.setLocationRelativeTo(null);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }

        // Also reached after an exception, because the catch above does not return.
        ted_lib.FecharArquivoCripto();

	}

    private static boolean EstaPreenchendoComboDestino = false;

	/**
	 * Combo item: toString supplies the visible text, and Dado holds a SEFA index or -1.
	 */
	private class NomeDado {
		String Nome;
		int Dado;
		
		public String toString()
		{
		    return(Nome);
		}
	} 

	private JComboBox<NomeDado> comboBox_destino;
    protected void comboBox_destino_Click() {
    	
		// Ignores selection events fired while the combo is being filled.
		if(EstaPreenchendoComboDestino) return;

		if (comboBox_destino.getSelectedIndex()!=-1) {

        	NomeDado nd = (NomeDado)comboBox_destino.getItemAt(comboBox_destino.getSelectedIndex());
        	
        	int num = nd.Dado;
        	
        	// Only valid SEFA indices are remembered as the last destination.
        	if(num >= 0 && num < parametros.SEFA.size()) {
        		ted_client.UltimoDestinoTransmissao = parametros.SEFA.get(num).UF;
        	}
        	
        	// verificar se toda a informação é possível ser obtida novamente

        	if(num == -1) {

        		// Item count before the refresh. For example, 5 before and 7 after reports 2 more
        		// destinations.
        		int quantos = comboBox_destino.getItemCount();

            	if(AtualizaArquivoParametros()) {
                	SincronizaArquivoAberto();
                	if(InfoAberto.Arquivo.equals("")) {
                		diversos.playSound("Erro");
                		JOptionPane.showMessageDialog(null, InfoAberto.MsgErro, "", JOptionPane.ERROR_MESSAGE);
                	}
                	else {
                		// aviso ao usuário que os novos tipos de documentos foram encontrados e podem ser selecionados novamente
                		if(comboBox_destino.isVisible()) {
                    		diversos.playSound("OK");
                    		
                    		if(comboBox_destino.getItemCount() > quantos)
                    		    JOptionPane.showMessageDialog(null, "Foram encontrados mais "+Integer.toString(comboBox_destino.getItemCount() - quantos)+" destino(s).", "", JOptionPane.INFORMATION_MESSAGE);
                    		else
                    			JOptionPane.showMessageDialog(null, "Não foram encontrados novos destinos para este documento.", "", JOptionPane.INFORMATION_MESSAGE);
                		}
                	}
            	}
            	else
            		comboBox_destino.setSelectedItem(-1);
            	
        		return;
        	}
        }

    	// Reached only for a real destination. Agendar stays disabled while
    	// DeveGerarArquivoResultado is set.
    	btn_Enviar.setEnabled(true);
   	   	if(DeveGerarArquivoResultado)
   	   		btn_Agendar.setEnabled(false);
   	   	else
   	   		btn_Agendar.setEnabled(true);

    }

	static MyTableModel tbmAgendamentos;
	MyTableModel tbmComprovantes;
	
	public static Interface_ted_lib ted_lib;


}
