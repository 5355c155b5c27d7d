import java.awt.Cursor;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicComboBoxUI;

public class Principal extends javax.swing.JFrame {
    
    private Enviar.TEnviar InfoAberto;
    private long    QuandoUltimoRemetente;
    private String  UltimoRemetente;
    private String  UltimaSenha;
    
	private static boolean FlagTeste;

	/**
	 * Snapshot taken at opening: modification time in milliseconds, size in bytes, and the
	 * contributor UF. There is one per accepted file, in the same order as the names.
	 */
	private class ArqAberto {
		long Data;
		long Tamanho;
		String UF;
	}
    private ArrayList<ArqAberto> ArquivoAberto;
	
    private static boolean MultiplosArquivos; // Indica que "NomeArquivosAbertura" contém um diretório
    /**
     * In multi-file mode, entry 0 is the directory and the rest are file names. Otherwise entry 0
     * is the full path of a single file.
     */
    private ArrayList<String> NomeArquivosAbertura;
    
    private boolean AtualizandoComboEnviar;

    // Variáveis globais usadas como parâmetro de input do envio
    static String it_arq;
    static long   it_dataarq;
    static long   it_tamarq;
    static String it_usr;
    static String it_pwd;
    static String it_Destino;
    static boolean it_teste;
    static String it_params;
    static boolean it_ssl;

    static Principal frame;
     
    private static JButton btn_Carregar;
    private static JButton btn_Enviar;
    private static JButton btn_Agendar;
    static JComboBox<String> comboBox_ArquivoEnviar;

    private static Border emptyBorder = BorderFactory.createEmptyBorder();

    // Dados do "comboBox_destino":
    private class NomeDado { String Nome; int Dado; @Override public String toString() { return Nome; } }
    private JComboBox<NomeDado> comboBox_destino;
    
    private JLabel lbl_NumArquivos, lbl_Tipo;
    private JCheckBox chckbx_EhTeste;
    
	public static Interface_ted_lib ted_lib;
    
    /**
     * Parâmetros de entrada para o TED.
     * @param vez Se for zero, representa o primeiro arquivo.
     * @return Se for "true", EXISTE algo para enviar. Se for "false",
     *         não há o que enviar.
     */
    protected boolean ParametrosEnviarInterface(int vez)
    {
        int num_destino = 0;
        boolean tem_autenticacao = false;

        ted_lib.EventoLog(3,"ParametrosEnviarInterface(" + vez + ")");
        
        // Without a directory there is only one file, so only vez 0 has something to send.
        if (vez > 0 && !MultiplosArquivos)
            return false;
        if (MultiplosArquivos) {
            // In multi-file mode, entry 0 is the directory and file vez is entry 1+vez. With a
            // list of 4 (directory plus 3 files), vez runs 0 to 2 and 3 returns false.
            if (vez > NomeArquivosAbertura.size() - 2)
                return false;
            InfoAberto.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1 + vez);
            // UF_Contribuinte comes from the snapshot taken when this file was opened.
            InfoAberto.UF_Contribuinte = ArquivoAberto.get(vez).UF;
            
        }
		if (vez != 0 && !MultiplosArquivos || VerificaDataHoraArquivo(vez)) {
	        // When NomeUFSefa is two blanks, the destination comes from the combo; otherwise
	        // NumSefa is used. A negative Dado marks an entry that is not a destination.
	        if (InfoAberto.NomeUFSefa.equals("  ")) {
	            int i = comboBox_destino.getSelectedIndex();
	            if (i == -1) {
	                diversos.playSound("OK");
	                JOptionPane.showMessageDialog(null,"Escolha o local de destino.","",JOptionPane.INFORMATION_MESSAGE);
	                return false;
	            }
	            @SuppressWarnings("unchecked")
				NomeDado nd = (NomeDado) comboBox_destino.getItemAt(i);
	            num_destino = nd.Dado;
	            if (num_destino < 0) {
	                // Segunda parte da verificação
	                diversos.playSound("OK");
	                JOptionPane.showMessageDialog(null,"Escolha o local de destino.","",JOptionPane.INFORMATION_MESSAGE);
	                return false;
	            }
	        } else {
	            num_destino = InfoAberto.NumSefa;
	        }

	        // Processamento 0 always sends as production. Values without a case leave it_teste and
	        // it_params as the previous call set them.
	        switch (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento) {
	        case 0:
	            it_teste = false;
	            it_params = "";
	            break;
	        case 1:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = "";
	            break;
	        case 3:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = ""; // (  por enquanto, aqui, não há este tipo de controle...
	            break;
	        case 4:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = ""; // (  por enquanto, aqui, não há este tipo de controle...
	            break;
	        default:
	            break;
	        }

	        // O destino é definido somente na primeira vez
	        if (vez == 0) {
	            // Only the first file sets the destination. Later files keep it_Destino even if
	            // the combo selection changes.
	            it_Destino = parametros.SEFA.get(num_destino).UF;
	        }

	        // A result of -1 means this destination does not accept the document type.
	        int qual = parametros.BuscaInfoDocSefa(it_Destino,InfoAberto.NomeDoc);
	        if (qual == -1) {
	            diversos.playSound("Erro");
	            JOptionPane.showMessageDialog(null,"Este documento não pode ser enviado para o órgão requisitado!","",JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	        // Mesmo que "vez" > 0, verifica autenticação para CONV5795-32b
			// e 32v2.
	        boolean autenticacao_antecipada = false;
	        if (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento == 3) {
	            tem_autenticacao = InfoAberto.AutenticacaoEspecial;
	        } else if (parametros.InfoDocSefa.get(qual).TemAutenticacao) {
	            if (parametros.InfoDocSefa.get(qual).doc.equals("CONV5795-32b") || parametros.InfoDocSefa.get(qual).doc.equals("CONV579532v2")) {
	                // On the first file, all opened files are scanned so credentials are asked
	                // once, up front, if any later file will need them.
	                if (vez == 0) {
	                    // Testa agora se será necessária alguma autenticação para os arquivos
	                    findesign: for (int i = 0; i < ArquivoAberto.size(); i++) {
	                        // Masking with ~0x20 drops only the certificate flag. The remaining
	                        // value picks the rule: 0 always authenticates, 1 when a file's UF
	                        // differs from the destination UF, 2 when it equals it.
	                        switch (parametros.InfoDocSefa.get(qual).TipoAutenticacao & ~0x20) {
	                        case 0: autenticacao_antecipada = true; break findesign;
	                        case 1:
	                            if (!ArquivoAberto.get(i).UF.equals(parametros.SEFA.get(num_destino).UF)) {
	                                autenticacao_antecipada = true;
	                                break findesign;
	                            }
	                            break;
	                        case 2:
	                            if (ArquivoAberto.get(i).UF.equals(parametros.SEFA.get(num_destino).UF)) {
	                                autenticacao_antecipada = true;
	                                break findesign;
	                            }
	                            break;
	                        default: break findesign;
	                        }
	                    }
	                }
	                // (e verifica para o arquivo atual...)
	                switch (parametros.InfoDocSefa.get(qual).TipoAutenticacao & ~0x20) {
	                case 0: tem_autenticacao = true; break;
	                case 1:
	                    if (!InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(num_destino).UF)) {
	                        tem_autenticacao = true;
	                    } else {
	                        tem_autenticacao = false;
	                    }
	                    break;
	                case 2:
	                    if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(num_destino).UF)) {
	                        tem_autenticacao = true;
	                    } else {
	                        tem_autenticacao = false;
	                    }
	                    break;
	                default: tem_autenticacao = false; break;
	                }
	            } else {
	                tem_autenticacao = true;
	            }
	        } else {
	            tem_autenticacao = false;
	        }
	            
	        if (parametros.InfoDocSefa.get(qual).doc.equals("CONV5795-32b") || parametros.InfoDocSefa.get(qual).doc.equals("CONV579532v2")) {
	            // OpcaoExigirAutenticacao forces authentication for these two documents even when
	            // TipoAutenticacao would not require it.
	            if (ted_client.OpcaoExigirAutenticacao)
	            { tem_autenticacao = true; }
	        }
			if (tem_autenticacao || autenticacao_antecipada) {
				if (vez == 0) {
					// QuandoUltimoRemetente is in seconds since the epoch, with 0 meaning never
					// set. Credentials older than 300 seconds are cleared so the dialog opens
					// empty.
					if (QuandoUltimoRemetente != 0) {
						// Pedir novamente login e senha, se já fez isso à muito tempo...
						long delta = (new Date().getTime() / 1000) - QuandoUltimoRemetente;
						if (delta > 300) {
							UltimoRemetente = "";
							UltimaSenha = "";
						}
					}
					// Dialogs run only when vez is 0. Later files reuse UltimoRemetente and
					// UltimaSenha. Bit 0x20 selects the certificate list instead of user and
					// password.
					if ((parametros.InfoDocSefa.get(qual).TipoAutenticacao & 0x20) == 0x20) {
						it_ssl = true;
						try {
							form_listar_certificados dialog = new form_listar_certificados();
							dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							dialog.setModal(true);
							dialog.setLocationRelativeTo(null);
							dialog.setVisible(true);
							// Cancelling the dialog aborts the whole send, not just this file.
							if (!dialog.OK)
								return false;
							UltimoRemetente = Enviar.InfoUpload.NomeRemetenteSSL;
							UltimaSenha = Enviar.InfoUpload.SenhaRemetenteSSL;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						it_ssl = false;
						try {
							form_autenticacao dialog = new form_autenticacao();
							dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							dialog.setModal(true);
							dialog.usuario = UltimoRemetente;
							dialog.senha = UltimaSenha;
							// Bit 0x40 lets the user switch from user and password to a
							// certificate.
							if ((parametros.InfoDocSefa.get(qual).TipoAutenticacao & 0x40) == 0x40) {
								// tem-se a opção de usar certificados ou usuário/senha
								dialog.HabilitarAutenticarComCertificadoDigital = true;
							}
							dialog.setLocationRelativeTo(null);
							dialog.setVisible(true);
							if (!dialog.OK)
								return false;
							if (!dialog.AutenticarComCertificadoDigital) {
								UltimoRemetente = dialog.usuario;
								UltimaSenha = dialog.senha;
							} else {
								it_ssl = true;
								try {
									form_listar_certificados dialog2 = new form_listar_certificados();
									dialog2.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
									dialog2.setModal(true);
									dialog2.setLocationRelativeTo(null);
									dialog2.setVisible(true);
									if (!dialog2.OK)
										return false;
									UltimoRemetente = Enviar.InfoUpload.NomeRemetenteSSL;
									UltimaSenha = Enviar.InfoUpload.SenhaRemetenteSSL;
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// The file is checked again because the user may have changed it while the
					// modal dialog was open.
					if (!VerificaDataHoraArquivo(0))
						return false;
				}
			}
			if (tem_autenticacao) {
	            it_usr = UltimoRemetente;
	            it_pwd = UltimaSenha;
	            // The timestamp is refreshed on every use, so the 300-second window counts from
	            // the last file sent.
	            QuandoUltimoRemetente = (new Date().getTime() / 1000);
	        } else {
	            it_usr = "";
	            it_pwd = "";
	        }

	        it_arq = InfoAberto.Arquivo; // acabou de ser verificado...
			// Size and date come from the snapshot for this file, checked against disk by
			// VerificaDataHoraArquivo.
			if (MultiplosArquivos) {
				it_tamarq = ArquivoAberto.get(vez).Tamanho;
				it_dataarq = ArquivoAberto.get(vez).Data;
			} else {
				it_tamarq = ArquivoAberto.get(0).Tamanho;
				it_dataarq = ArquivoAberto.get(0).Data;
			}
	        return true;
	    }
		return false;
    }
	
    /**
     * Verifica se arquivo foi alterado desde que foi aberto.
     * @return 'true' caso não seja modificado.
     */
	private boolean VerificaDataHoraArquivo(int indice) {
        byte[] MsgErro = new byte[Global.TamMsgErro];
		if (ted_lib.AbrirArquivoBinario(InfoAberto.Arquivo,MsgErro,Global.TamMsgErro) != 0) {
        	String Erro = diversos.ByteToString(MsgErro);
    	    diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null,Erro,"",JOptionPane.ERROR_MESSAGE);
			FecharArquivo(true);
			return false;
		}
		ted_lib.FecharArquivoBinario();
		if (ArquivoAberto.get(indice).Data == new File(InfoAberto.Arquivo).lastModified() && ArquivoAberto.get(indice).Tamanho == new File(InfoAberto.Arquivo).length())
			return true;
	    diversos.playSound("Erro");
		JOptionPane.showMessageDialog(null,"O Arquivo do Documento foi trocado! Abra novamente.","",JOptionPane.ERROR_MESSAGE);
		FecharArquivo(true);
		return false;
	}

    private void FecharArquivo(boolean atualiza_botoes)
    {
    	InfoAberto.Arquivo = "";
    	
		lbl_Tipo.setText("");
    	chckbx_EhTeste.setVisible(false);
    	comboBox_destino.setVisible(false);
    	lbl_NumArquivos.setVisible(false);

    	// Carregar stays enabled only when the file combo still holds a non-empty name.
    	if (atualiza_botoes) {
    		btn_Enviar.setEnabled(false);
            btn_Agendar.setEnabled(false);
    		
            Object obj = comboBox_ArquivoEnviar.getSelectedItem();
            
    		if (obj == null || obj.toString().length() == 0) {
                btn_Carregar.setEnabled(false);
            } else {
                btn_Carregar.setEnabled(true);
            }
    	}
    }
    
    protected void AbrirArquivo(String NomeArquivoSimples)
    {
    	boolean abriu_ok = false;
    	boolean pula_arquivo;
    	Enviar.TEnviar InfoArqTmp = new Enviar.TEnviar();
    	
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        frame.setCursor(hourglassCursor);

        String Titulo = "Abrindo arquivo...";

        InfoAberto.Etapa = "Abrindo Arquivo";
        
        if (NomeArquivoSimples.length() > 0) {
            comboBox_ArquivoEnviar.setSelectedItem(NomeArquivoSimples); 
    		MultiplosArquivos = false;
    		ted_client.NomeDiretorioParaEnviar = new File(NomeArquivoSimples).getParent();
    		InfoAberto.Arquivo = NomeArquivoSimples;
    		// Each opening starts a new list of snapshots.
    		ArquivoAberto.clear();
    	} else if (NomeArquivosAbertura.size() == 1) {
            comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0));
    		MultiplosArquivos = false;
    		ted_client.NomeDiretorioParaEnviar = new File(NomeArquivosAbertura.get(0)).getParent();
    		InfoAberto.Arquivo = NomeArquivosAbertura.get(0);
    		ArquivoAberto.clear();
    	} else {
    		// Considera como múltiplos arquivos também quando o diretório tem um arquivo...
    		MultiplosArquivos = true;
    		ted_client.NomeDiretorioParaEnviar = NomeArquivosAbertura.get(0);
    		comboBox_ArquivoEnviar.setSelectedItem("");
    		InfoAberto.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1);
    		ArquivoAberto.clear();
    	}
        InfoAberto.UF_Contribuinte = "";
        
        Titulo = "Abrindo " + new File(InfoAberto.Arquivo).getName() + "...";
        
		int IndArq;
    	abriu_ok = Enviar.ExaminarArquivo(InfoAberto);
    	// When the parameter file must be renewed, the user can update it, and the file is
    	// examined once more.
    	if (!abriu_ok && Enviar.deve_renovar) {
			String MsgErro;
			MsgErro = InfoAberto.MsgErro;
			MsgErro += "\n\nDeseja atualizar o Arquivo de Parâmetros do TED?";
			// Any answer other than Yes (0), including closing the dialog, abandons the opening.
			if (JOptionPane.showConfirmDialog(null,MsgErro,Titulo,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) != 0) {
	        	InfoAberto.Arquivo = "";
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);

				return;
			}
			if (!AtualizaArquivoParametros()) {
	        	InfoAberto.Arquivo = "";
	        	
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				return;
			}
			// Tenta novamente...
        	abriu_ok = Enviar.ExaminarArquivo(InfoAberto);
    	}

    	pula_arquivo = false; // o mais comum é aceitar o arquivo
    	// A single file that fails stops the opening. In multi-file mode the first file is only
    	// skipped.
    	if (!abriu_ok) {
			if (!MultiplosArquivos) {
				// Quando só tem um documento para abrir, o erro deve ser "fatal"...
	        	InfoAberto.Arquivo = "";
	        	
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
        	    diversos.playSound("Erro");
				JOptionPane.showMessageDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
				return;
			} else {
				diversos.playSound("Aviso");
		    	JOptionPane.showMessageDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.WARNING_MESSAGE);
				pula_arquivo = true;
			}
    	} else {
        	if (InfoAberto.MsgErro != "") {
    			InfoAberto.MsgErro += "\n\nVocê deseja abri-lo assim mesmo?";

            	if (MultiplosArquivos) {
            		// Yes (0) keeps the file, No (1) skips it, and Cancel (2) abandons the whole
            		// opening.
            		switch (JOptionPane.showConfirmDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) {
            		case 0: break;
            		case 1: pula_arquivo = true; break;
            		case 2:
	                    InfoAberto.Arquivo = "";
	                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
            			frame.setCursor(hourglassCursor);
                		return;
            		}
            	} else {
            		// Answering No (1) abandons the file.
            		if (JOptionPane.showConfirmDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == 1) {
	                    InfoAberto.Arquivo = "";
	                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
            			frame.setCursor(hourglassCursor);
	                    return;
	                }
            	}
            }
    	}
    	
    	if (!pula_arquivo) {
			ArqAberto abe = new ArqAberto();
			File f = new File(InfoAberto.Arquivo);
	    	abe.Data = f.lastModified();
	    	abe.Tamanho = f.length();
	    	abe.UF = InfoAberto.UF_Contribuinte;
			ArquivoAberto.add(abe);
			// IndArq counts accepted files so far.
			IndArq = 1;
    	} else {
    		IndArq = 0;
    	}

    	if (MultiplosArquivos) {
	    	// The loop starts at 2 because entry 1 was examined through InfoAberto above.
	    	for (int i = 2; i < NomeArquivosAbertura.size(); i++) {
	    		InfoArqTmp.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(i);
		    	Titulo = "Abrindo " + NomeArquivosAbertura.get(i) + "...";
		    	abriu_ok = Enviar.ExaminarArquivo(InfoArqTmp);

		    	pula_arquivo = false; // o mais comum é aceitar o arquivo
		    	if (!abriu_ok) {
		    		// In this dialog, Cancel returns 2 and abandons everything. OK skips only this
		    		// file.
		    		if (JOptionPane.showConfirmDialog(null,InfoArqTmp.MsgErro,Titulo,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) == 2) {
		                InfoAberto.Arquivo = "";
		                hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	        			frame.setCursor(hourglassCursor);
		            	return;
	        		}
		    		pula_arquivo = true;
		    	} else {
		    		if (IndArq > 0) {
		    			// Every accepted file must share the document type and the destination of
		    			// the first accepted one.
		    			if (InfoAberto.NumTipoDoc != InfoArqTmp.NumTipoDoc) {
		    				String MsgErro;
		    				MsgErro = "Os documentos selecionados são de tipos diferentes!\nSelecione-os separadamente.";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		        			frame.setCursor(hourglassCursor);
		        			JOptionPane.showMessageDialog(null,MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
		                    return;
		    			} else if (InfoAberto.NumSefa != InfoArqTmp.NumSefa) {
		    				String MsgErro;
		    				MsgErro = "Os documentos selecionados têm destinos diferentes!\nSelecione-os separadamente.";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		        			frame.setCursor(hourglassCursor);
		        			JOptionPane.showMessageDialog(null,MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
		                    return;
		    			}
		    		}
		    		if (InfoArqTmp.MsgErro != "") {
		    			InfoArqTmp.MsgErro += "\n\nVocê deseja abri-lo assim mesmo?";
			    		switch (JOptionPane.showConfirmDialog(null,InfoArqTmp.MsgErro,Titulo,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) {
			    		case 0: break;
			    		case 1: pula_arquivo = true; break;
			    		case 2:
		                    InfoAberto.Arquivo = "";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	            			frame.setCursor(hourglassCursor);
		                    return;
			    		}
		            }
		    	}
		    	
		    	if (!pula_arquivo) {
		    		// Keeps accepted names packed at entries 1..IndArq so entry 1+k matches
		    		// ArquivoAberto.get(k). For example, with entries 1 to 4 and entry 2 skipped,
		    		// entry 3 moves to 2 and entry 4 moves to 3.
		    		if (IndArq + 1 < i)
		    			NomeArquivosAbertura.set(IndArq + 1, NomeArquivosAbertura.get(i));
					ArqAberto abe = new ArqAberto();
					File f = new File(InfoArqTmp.Arquivo);
			    	abe.Data = f.lastModified();
			    	abe.Tamanho = f.length();
			    	abe.UF = InfoArqTmp.UF_Contribuinte;
					ArquivoAberto.add(abe);
		    		// Ou seja, trata o primeiro arquivo como o principal...
		    		if (IndArq == 0) {
		    			InfoAberto = InfoArqTmp;
		    		}
					IndArq++;
		    	}
	    	}

			// If no file was accepted, nothing is left to send.
			if (IndArq == 0) {
		 		InfoAberto.Arquivo = "";
				frame.setCursor(hourglassCursor);
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
		 		
		 		return;
			}
    	} else {
    		// Coloca nos recentes, SOMENTE se for UM DOCUMENTO!
    		IncluiArquivoRecente(InfoAberto.Arquivo);	
    	}
        Titulo = "Abrindo arquivo(s)...";
        
    	// NumSefa of -1 means the document does not fix a destination, so the combo offers the
    	// choice.
    	if (InfoAberto.NumSefa == -1) {
    		// Não foi definido, ainda...
			if (!PreencheComboDestino()) {
    			String MsgErro;
    			MsgErro = InfoAberto.MsgErro;
                hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    			frame.setCursor(hourglassCursor);
		 		return;
    		}

	        comboBox_destino.setBorder(BorderFactory.createEtchedBorder());

	        comboBox_destino.setUI(new BasicComboBoxUI() {
	        });

			comboBox_destino.setVisible(true);
    	} else {
            // já foi definido
            String Orgao = parametros.SEFA.get(InfoAberto.NumSefa).UF + " - " + parametros.NomeExtensoSefa(InfoAberto.NumSefa);
	        comboBox_destino.removeAllItems();
            NomeDado dst = new NomeDado();
            dst.Nome = Orgao;
            dst.Dado = InfoAberto.NumSefa;
            comboBox_destino.addItem(dst);

            Border emptyBorder = BorderFactory.createEmptyBorder();
            comboBox_destino.setBorder(emptyBorder);
            // Esconde o botão de seta do combo
            comboBox_destino.setUI(new BasicComboBoxUI() {
                @Override
                protected JButton createArrowButton() { 
                    return new JButton() {
                        @Override
                        public int getWidth() {
                            return 0;
                        }
                    };
                }
            });
            
            comboBox_destino.setFocusable(false);
            comboBox_destino.setVisible(true);
    	}
    	
    	lbl_Tipo.setText(InfoAberto.DescricaoDocumento);
    	
    	// Marks the selections below as made by this method rather than by the user.
    	AtualizandoComboEnviar = true;

    	if (MultiplosArquivos) {
    		if (NomeArquivosAbertura.size() > 1) {
    			lbl_NumArquivos.setText("[" + NomeArquivosAbertura.size() + " documentos]");
    			lbl_NumArquivos.setVisible(true);

    	    	comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1) + ", ...");
    		} else {
    	    	comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1));
    		}
    	} else {
    		comboBox_ArquivoEnviar.setSelectedItem(InfoAberto.Arquivo);
    	}

    	AtualizandoComboEnviar = false;
        
		// Permite o enviar.
        btn_Agendar.setEnabled(true);
        btn_Enviar.setEnabled(true);

		btn_Carregar.setEnabled(false);
		btn_Enviar.requestFocus();

		// The test checkbox appears only when FlagTeste is set and Processamento is not 0,
		// matching the switch that forces production for 0.
		if (FlagTeste) {
			if (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento == 0) {
		    	chckbx_EhTeste.setVisible(false);
			} else {
		    	chckbx_EhTeste.setVisible(true);
			}
		} else {
	    	chckbx_EhTeste.setVisible(false);
		}
    	chckbx_EhTeste.setSelected(false);

    	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);
    }

}
