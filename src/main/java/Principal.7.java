import java.awt.Cursor;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class Principal extends JFrame {

	private Enviar.TEnviar InfoAberto;
	
	private String UltimoDocTeste;
	
	private static int QualOrdem;
	private ArrayList<Integer> OrdemTipo, OrdemUf, OrdemTemp;
	
	static Principal frame;
		
	static JTable table_ListaComprovantes;
	static JComboBox<String> comboBox_ArquivoEnviar;
	
	static JTable table_ListaAgendamentos;
		
	private static boolean EstaPreenchendoComboDestino=false;

	private JComboBox<NomeDado> comboBox_Filtro;
	private JComboBox<NomeDado> comboBox_destino;

	private JComboBox<NomeDado> comboBox_Teste;
	private JComboBox<NomeDado> comboBox_TesteDoc;

	private JButton btn_Teste;
	
	private JButton btn_AbrirComprovante;
	


	private class NomeDado {
		String Nome;
		int Dado;
		
		public String toString() {			
			return Nome;
        }
	};

	static MyTableModel tbmAgendamentos;
	 MyTableModel tbmComprovantes;
	    
	/**
	 * Lists only destinations whose SEFA accepts the open document's type. Returns false with
	 * MsgErro set when none qualify. The flag stays true while items change and is cleared on both
	 * return paths.
	 */
	private boolean PreencheComboDestino() {
		boolean PodeIncluir=false;
		
		EstaPreenchendoComboDestino=true;
		
		int selecionado , quantos, i, j, qual;
		quantos=0;

		comboBox_destino.removeAllItems();
		
		NomeDado dst;
		selecionado=-1;
		for	(i=0; i<parametros.SEFA.size(); i++) {
			for (j=0; j<parametros.SEFA.get(i).TipoDocumento.size(); j++) 
				if (parametros.SEFA.get(i).TipoDocumento.get(j).equals(parametros.Documento.get(InfoAberto.NumTipoDoc).tipo)) {
				
					// Eu tenho um documento "especial", que só é aceito por SEFs que irão especificar se ele é permitido para
					// ser passado para um grupo especial...
					if (parametros.SEFA.get(i).TipoDocumento.get(j).equals("CONV5795-32b") || parametros.SEFA.get(i).TipoDocumento.get(j).equals("CONV579532v2")) {
						// For these two types, the SEFA's TipoContribuintes decides, by comparing
						// the contributor's UF with the SEFA's UF.
						qual=parametros.BuscaInfoDocSefa(parametros.SEFA.get(i).UF,parametros.SEFA.get(i).TipoDocumento.get(j));
						switch(parametros.InfoDocSefa.get(qual).TipoContribuintes) {
						case 0:	// Pode todos os contribuintes...
							PodeIncluir=true;
							break;
						case 1:	// Não pode os contribuintes do próprio Estado. Então serve se o contribuinte não for deste Estado.
							if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(i).UF))
								PodeIncluir=false;
							else
								PodeIncluir=true;
							break;
						case 2:	// Só pode os contribuintes do próprio Estado.
							if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(i).UF))
								PodeIncluir=true;
							else
								PodeIncluir=false;
							break;
						}
					}
					else
						PodeIncluir=true;
					
					if (PodeIncluir) {					
						dst = new NomeDado();
						dst.Nome= parametros.SEFA.get(i).UF+ " - " + parametros.NomeExtensoSefa(i);
						dst.Dado=i;
						comboBox_destino.addItem(dst);
						if (parametros.SEFA.get(i).UF.equals(ted_client.UltimoDestinoTransmissao)) 
							selecionado=i;
						
						quantos++;
					}
				}
		}
		
		dst = new NomeDado();
		dst.Nome="---------------------------------------------------------------------------";
		// Dado -2 marks the separator and -1 the search entry. Both are added even when no
		// destination qualifies.
		dst.Dado=-2;
		comboBox_destino.addItem(dst);				
		dst = new NomeDado();
		dst.Nome="Procurar novos destinos na Internet...";
		dst.Dado=-1;
		comboBox_destino.addItem(dst);
		if (quantos==0) {	
			InfoAberto.MsgErro="Não existe órgãos cadastrados que aceitam esse documento!";
			EstaPreenchendoComboDestino=false;
			return false;
		}
		if (selecionado!=-1) {
			for (j=0; j<comboBox_destino.getItemCount(); j++) {
				dst=comboBox_destino.getItemAt(j);
				if (dst.Dado==selecionado){
					comboBox_destino.setSelectedIndex(j);
					break;
				}
			}
		}
		
		EstaPreenchendoComboDestino=false;
		return true;
	}


	/**
	 * Does nothing until the combo exists. A name already listed is not added again, and new names
	 * go to the top.
	 */
	static void IncluiArquivoRecente (String Nome) {
		if (comboBox_ArquivoEnviar==null) return; // Ainda não foi criado o combo esse...
		
		int i, quantos;
		
		quantos=comboBox_ArquivoEnviar.getItemCount();
		for (i=0; i<quantos; i++) {
			if (Nome.equals(comboBox_ArquivoEnviar.getItemAt(i))) return;
		}
		comboBox_ArquivoEnviar.insertItemAt(Nome, 0);
		
	}

	
	
	

	/**
	 * Dado holds an index into parametros.Documento. Only the first document matching each
	 * accepted type is taken.
	 */
	private void PreencherComboTesteDoc() {
		int d,j;
		
		int i=comboBox_Teste.getSelectedIndex();
		if (i==-1) return;
		
		NomeDado nd = comboBox_Teste.getItemAt(i);
		i=nd.Dado;
		
		comboBox_TesteDoc.removeAllItems();
		int sel=-1;
		
		ArrayList<NomeDado> docs = new ArrayList<NomeDado>();
		
		for (j=0; j<parametros.SEFA.get(i).TipoDocumento.size(); j++) 
			for (d=0; d<parametros.Documento.size(); d++)
				if (parametros.Documento.get(d).tipo.equals(parametros.SEFA.get(i).TipoDocumento.get(j))) {
					nd = new NomeDado();
					nd.Nome=parametros.Documento.get(d).Descricao;
					nd.Dado=d;
					docs.add(nd);
					
					if (parametros.Documento.get(d).Descricao.equals(UltimoDocTeste)) sel=d;
					
					break;
				}

		
		Collections.sort(docs, new Comparator() {
			public int compare(Object o1, Object o2) {
				NomeDado p1 = (NomeDado) o1;
				NomeDado p2 = (NomeDado) o2;
				
				return p1.Nome.compareTo(p2.Nome);
				
			}
		});
		
		for (j=0; j<docs.size(); j++) {
			comboBox_TesteDoc.addItem(docs.get(j));
		}
		
		if (sel==-1 ) {
			comboBox_TesteDoc.setSelectedIndex(-1);
			btn_Teste.setEnabled(false);
		}
		else {

			// Sorting changed the positions, so the earlier choice is found by Dado. The test
			// button is enabled only when that choice is found.
			for (j=0; j<comboBox_TesteDoc.getItemCount(); j++) {
				nd=comboBox_TesteDoc.getItemAt(j);
				if (nd.Dado==sel){
					comboBox_TesteDoc.setSelectedIndex(j);
					btn_Teste.setEnabled(true);
					break;
				}
			}

		}
		
	}
	
	
	
	
	private void PreencherTestar() {

		comboBox_Teste.removeAllItems();
		int i;
		NomeDado nd;
		for	(i=0; i<parametros.SEFA.size(); i++) {			
			nd = new NomeDado();
			nd.Nome=parametros.SEFA.get(i).UF+ " - " + parametros.NomeExtensoSefa(i);
			nd.Dado=i;
			comboBox_Teste.addItem(nd);
		}
		
		// Starts with no SEFA chosen. The document combo and the test button stay off until one
		// is.
		comboBox_Teste.setSelectedIndex(-1);
		comboBox_TesteDoc.removeAllItems();
		comboBox_TesteDoc.setEnabled(false);
		btn_Teste.setEnabled(false);
		
	}
	
	
	
	private void GravarAgenda() {
		int i;
		int ordem[]=null;
		
		// An empty table removes the stored agenda instead of saving an empty one.
		if (table_ListaAgendamentos.getRowCount()==0) {
			Agenda.RemoverAgenda();
			return;
		}
		ordem = new int[table_ListaAgendamentos.getRowCount()];
					
		// Tags are collected in displayed row order, so the saved agenda keeps the on-screen
		// order.
		for (i=0; i<table_ListaAgendamentos.getRowCount(); i++)
			ordem[i]=tbmAgendamentos.obterTag(i);

		if (!Agenda.SalvarAgenda(ordem)) {
			diversos.playSound("Aviso");
			JOptionPane.showMessageDialog(null, Agenda.MsgErro, "Gravando Agenda", JOptionPane.WARNING_MESSAGE);
		}
			

	}

		
	/**
	 * Returns -1, 0 or 1. Order 0 compares description then protocol, order 1 compares UF,
	 * description and protocol, and order 2 compares date and time. Any other order value gives
	 * -1.
	 */
	private int ComparaComprovantes (int ordenamento, int primeiro, int segundo) {

		Date data1=null, data2=null;
		
		switch (ordenamento) {
		case 0: // Tipo...
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)>0) return 1;
			return 0;			

		case 1: // UF
			if (ted_client.Comprovantes.get(primeiro).UF_Destino.compareTo(ted_client.Comprovantes.get(segundo).UF_Destino)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).UF_Destino.compareTo(ted_client.Comprovantes.get(segundo).UF_Destino)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)>0) return 1;
			return 0;			

		case 2:
			SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
			
			
			try {
				data1 = sd.parse(ted_client.Comprovantes.get(primeiro).Data+" "+ted_client.Comprovantes.get(primeiro).hora);
			} catch (ParseException e) {
				// If the first date cannot be parsed, the first entry sorts before the second. If
				// only the second fails, the second sorts first.
				return -1;
			}
			
			try {
				data2 = sd.parse(ted_client.Comprovantes.get(segundo).Data+" "+ted_client.Comprovantes.get(segundo).hora);
			} catch (ParseException e) {
				return 1;
			}
			
			if (data1.getTime()<data2.getTime()) return -1;
			if (data1.getTime()>data2.getTime()) return 1;

			return 0;
			
		}
			
		return -1;
	}
			

	
	/**
	 * In-place quicksort of receipt indices, ordered by ComparaComprovantes. Max is exclusive on
	 * entry; a call with min=0 and Max=5 sorts positions 0 to 4.
	 */
	private void OrdenaComprovantes(int ordenamento,  ArrayList<Integer> List, int min, int Max) {
		
		
		Random diceRoller = new Random();
		
		// Max é exclusivo; daqui em diante passa a ser o último índice.
		if (min >= --Max) {
			return;
		}

		// Select a random value r, min <= r <= Max
		int i = diceRoller.nextInt(Max - min + 1) + min;
		int med_value = List.get(i);
		
		//Em vez de procurar os extremos para serem permutados, apenas troque o pivô com o primeiro valor do vetor.
		List.set(i,  List.get(min));
		
		int lo = min;
		int hi = Max;
		while (true) {

			// Entries equal to the pivot stay on the high side, so the low scan only moves
			// strictly smaller ones.
			while (ComparaComprovantes(ordenamento, List.get(hi), med_value) >= 0) {
				hi--;
				if (hi <= lo) break;
			}
			if (hi <= lo) {
				// Terminou de varrer o vetor.
				List.set (lo, med_value);
				break;
			}
			
			// Achei um menor que o pivô.
			List.set (lo, List.get(hi));
			lo = lo + 1;

			while (ComparaComprovantes(ordenamento, List.get(lo),  med_value) < 0) {
				lo++;
				if (lo >= hi) break;
			}
			if (lo >= hi) {
				// Terminou de varrer o vetor.
				lo = hi;
				List.set (hi, med_value);
				break;
			}
			
			// Achei um acima que o pivô, então troque de lugar.
			List.set (hi, List.get(lo));
		}
		
		// The pivot's final slot lo is excluded. Both calls pass an exclusive upper bound, hence
		// Max+1 after the decrement above.
		OrdenaComprovantes(ordenamento, List, min, lo);
		OrdenaComprovantes(ordenamento, List, lo+1, Max+1);
	}
	
	//============================================================================
	
	public void ListarComprovantes(boolean lista_diretorio) {
		String Nomes[];
		int NumDocEspecial=0, i,j=0, Icone;
		ted_client.TComprovante t;
		NomeDado nd;
		
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);
		
		if (lista_diretorio) {
			for (i=0; i<parametros.Documento.size(); i++)
				if (parametros.Documento.get(i).Processamento==3) NumDocEspecial=i;
			
			// Recarregar os dados...

			comboBox_Filtro.removeAllItems();
			nd = new NomeDado();
			nd.Nome="Todos os documentos";
			nd.Dado=-1;
			comboBox_Filtro.addItem(nd);

			// Fazer a leitura dos dados para que eu possa atualizar os status...
			ted_client.Comprovantes.clear();
			
			File folder = new File(ted_client.NomeDiretorioSalvamento);
			Nomes = folder.list();
			for (int k=0; k< Nomes.length; k++) {
				if (Nomes[k].matches(".*\\.rcb") || Nomes[k].matches(".*\\.RCB")) {
					
					// A nonzero result stops the whole listing, with the cursor restored. On zero,
					// the receipt just read is the last element of Comprovantes.
					if (ted_client.VerComprovante(Nomes[k])!=0) {						
						hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
						frame.setCursor(hourglassCursor);
						return;
					}
					
					t=ted_client.Comprovantes.get(ted_client.Comprovantes.size()-1);
					// The receipt's document is matched by description first, then by type code.
					for (i=0; i<parametros.Documento.size(); i++) 
						if (parametros.Documento.get(i).Descricao.equals(t.Documento)) {
							t.DescricaoDoc=t.Documento;
							t.NumTipoDoc=i;
							break;
						}
					if (i>=parametros.Documento.size())
						for (i=0; i<parametros.Documento.size(); i++) 
							if (parametros.Documento.get(i).tipo.equals(t.Documento)) {
								t.DescricaoDoc=parametros.Documento.get(i).Descricao;
								t.NumTipoDoc=i;
								break;
							}
					if (i>=parametros.Documento.size()) { // Não achou... tipo é insconhecido...
						t.DescricaoDoc=t.Documento;
						t.NumTipoDoc=NumDocEspecial;
					}
					
					for (i=0; i<comboBox_Filtro.getItemCount(); i++) {
						nd=comboBox_Filtro.getItemAt(i);
						// A filter entry's Dado is the index of the first receipt with that
						// description. Entry 0, with Dado -1, means all documents.
						if (nd.Dado>=0) 
							if (ted_client.Comprovantes.get(nd.Dado).DescricaoDoc.equals(t.DescricaoDoc))
								break;
					}
					if (i>=comboBox_Filtro.getItemCount()) {
						nd = new NomeDado();
						nd.Nome="Somente "+t.DescricaoDoc;
						nd.Dado=ted_client.Comprovantes.size()-1;
						comboBox_Filtro.addItem(nd);
						
						
					}
				}
			}

			// Agora fazer o ordenamento dos comprovantes.
			
			if (ted_client.Comprovantes.size()>0) {
				// Three index orders are built once per reload, so changing the sort order only
				// re-reads one of them.
				OrdemTipo = new ArrayList<Integer>();
				OrdemUf = new ArrayList<Integer>();
				OrdemTemp = new ArrayList<Integer>();
				
				for (i=0; i<ted_client.Comprovantes.size(); i++) {
					OrdemTipo.add(i);
					OrdemUf.add(i);
					OrdemTemp.add(i);
				}
				
				OrdenaComprovantes(0, OrdemTipo, 0, OrdemTipo.size());
				OrdenaComprovantes(1, OrdemUf, 0, OrdemUf.size());
				OrdenaComprovantes(2, OrdemTemp, 0, OrdemTemp.size());
				
			}
		}		
		
	
		if (comboBox_Filtro.getSelectedIndex()==-1) comboBox_Filtro.setSelectedIndex(0);
		String filtro;
		if (comboBox_Filtro.getSelectedIndex()==0) filtro="";
		else {
			nd=comboBox_Filtro.getItemAt(comboBox_Filtro.getSelectedIndex());
			filtro=ted_client.Comprovantes.get(nd.Dado).DescricaoDoc;
		}

		
		// With only a default branch, this block always runs. QualOrdem 0, 1 and 2 pick the type,
		// UF or date order.
		switch (QualOrdem) {
		default:
			tbmComprovantes.ApagarDados();
			for (i=0; i<ted_client.Comprovantes.size(); i++) {
				switch (QualOrdem) {
				case 0:
					j=OrdemTipo.get(i); break;
				case 1:
					j=OrdemUf.get(i); break;
				case 2:
					j=OrdemTemp.get(i); break;
				}
					
				t=ted_client.Comprovantes.get(j);
				if (t.Removido) continue;
				if (!filtro.equals("")) 
					if (!t.DescricaoDoc.equals(filtro)) continue;
				
				Icone = parametros.Documento.get(t.NumTipoDoc).Icone;
				
				Object [] r = new Object[4];
				r[0]=t.DescricaoDoc;
				r[1]=t.UF_Destino;
				r[2]=t.protocolo;
				
				SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				try {
					r[3] = sd.parse(t.Data+" "+t.hora);
				} catch (ParseException e) {
					// If the date and time cannot be parsed, the raw text is shown instead of a
					// Date.
					r[3]=t.Data+" "+t.hora;
				}
				// The receipt index j is stored as the row tag.
				tbmComprovantes.addRow(r, j, Icone);	
				
			}
			
			tbmComprovantes.fireTableDataChanged();			

			
			if (table_ListaComprovantes.getRowCount()==0) btn_AbrirComprovante.setEnabled(false);
			else btn_AbrirComprovante.setEnabled(true);
			
		}
		
		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);
		
		
	}
	
	
}
