/**
 * Derives an eight-digit transmission key from three fields of the shared Enviar.InfoUpload object
 * (the protocol number, the contributor registration and the reference end date) and writes it
 * back to ChaveTransmissaoSintegra on that object. It chains eight modulus-11 check digits, each
 * stored in digitos. The first six weigh an input string, most of them with the previous digit
 * appended, so each depends on the ones before it. The last two weigh the earlier digits
 * themselves. All three input fields must already hold enough characters before the call, since
 * substring throws otherwise.
 */
public class CalculoChaveSintegra {
	private static final String svn_id = "Acme Software $Id: CalculoChaveSintegra.java 7136 2017-05-26 13:11:03Z admin $";	
	public static void CalcularChaveSintegra()	{
		int i    = 0;
		int soma = 0;
		int peso = 0;	
		int resto = 0;
		int digito = 0;
		int valor  = 0;
		String caractere = null;
		String  variavel = null; 
		// Holds one decimal character per check digit, in order of computation; entries 0 to 7 are
		// filled. Later steps read earlier entries back as characters, so each must stay a
		// one-character string.
		String[] digitos = new String[9];
		// With a seven-character protocol the weights below run 8 down to 2.
		int tamanho = Enviar.InfoUpload.NumeroProtocoloCompleto.length();	
		
		for (i=0; i<tamanho; i++)	{
			caractere = Enviar.InfoUpload.NumeroProtocoloCompleto.substring(i, i+1);
			// Digits count at face value; any other character counts as 0, so it adds nothing to
			// the sum.
			switch (caractere)	{
				case "0": valor = 0; break;
				case "1": valor = 1; break;
				case "2": valor = 2; break;
				case "3": valor = 3; break;
				case "4": valor = 4; break;
				case "5": valor = 5; break;
				case "6": valor = 6; break;
				case "7": valor = 7; break;
				case "8": valor = 8; break;
				case "9": valor = 9; break;
				default : valor = 0; break;
			}
			peso = 8-i;
			soma = soma +(peso * valor);
		}
		// Modulus 11: a sum of 105 leaves 6, giving digit 5. A remainder of 0 or 1 would give 11
		// or 10, which fold to 0 so the digit fits in one character.
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[0] = (Integer.toString(digito)).trim();		

		soma = 0;
		// Runs TAM_IE + 1 times. Positions 0 to 13 come from the registration, which must have at
		// least TAM_IE characters, and the extra pass weighs digitos[0].
		for (i=0; i<=Definicoes.TAM_IE; i++)	{
			if (i < Definicoes.TAM_IE)	{ caractere = Enviar.InfoUpload.IE_Contribuinte.substring(i, i+1); }
			else		   { caractere = digitos[0]; }			
			// Letters map in runs of three to 1 through 9 (A to C give 1, Y and Z give 9, K gives
			// 4); lowercase letters and other characters fall to 0.
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				case "A": valor  = 1; break;
				case "B": valor  = 1; break;
				case "C": valor  = 1; break;
				case "D": valor  = 2; break;
				case "E": valor  = 2; break;
				case "F": valor  = 2; break;
				case "G": valor  = 3; break;
				case "H": valor  = 3; break;
				case "I": valor  = 3; break;
				case "J": valor  = 4; break;
				case "K": valor  = 4; break;
				case "L": valor  = 4; break;
				case "M": valor  = 5; break;
				case "N": valor  = 5; break;
				case "O": valor  = 5; break;				
				case "P": valor  = 6; break;
				case "Q": valor  = 6; break;
				case "R": valor  = 6; break;
				case "S": valor  = 7; break;
				case "T": valor  = 7; break;
				case "U": valor  = 7; break;
				case "V": valor  = 8; break;
				case "W": valor  = 8; break;
				case "X": valor  = 8; break;
				case "Y": valor  = 9; break;
				case "Z": valor  = 9; break;
				default : valor  = 0; break;
			}
			// Weights restart partway: positions 0 to 6 get 8 down to 2, and positions 7 to 14 get
			// 9 down to 2. For example, i = 6 gives 2 and i = 7 gives 9.
			switch (i)	{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: peso = 8-i; break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: peso = 16-i; break;
			}
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[1] = (Integer.toString(digito)).trim();

		soma = 0;
		// Seven passes: six reordered date characters, then digitos[1].
		tamanho = 7;
		for (i=0; i<tamanho; i++)	{
			// Takes date characters 4 and 5 first, then 0 through 3 (for i = 2, substring(i-2,
			// i-1) is substring(0, 1)), so DataFinal_Referencia needs at least six characters.
			switch (i)	{
				case 0: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i+4, i+5); break;
				case 1: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i+4, i+5); break;
				case 2: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 3: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 4: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;				
				case 5: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 6: caractere = digitos[1]; break;
			}
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				default : valor = 0; break;
			}
			peso = 8-i;
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[2] = (Integer.toString(digito)).trim();

		// Same letter mapping and weights as the registration step, but the appended digit now
		// comes from the date step, so digits 1 and 3 both depend on the registration.
		variavel = Enviar.InfoUpload.IE_Contribuinte + digitos[2];
		soma = 0;
		for (i=0; i<=Definicoes.TAM_IE; i++)	{
			caractere = variavel.substring(i, i+1);
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				case "A": valor  = 1; break;
				case "B": valor  = 1; break;
				case "C": valor  = 1; break;
				case "D": valor  = 2; break;
				case "E": valor  = 2; break;
				case "F": valor  = 2; break;
				case "G": valor  = 3; break;
				case "H": valor  = 3; break;
				case "I": valor  = 3; break;
				case "J": valor  = 4; break;
				case "K": valor  = 4; break;
				case "L": valor  = 4; break;
				case "M": valor  = 5; break;
				case "N": valor  = 5; break;
				case "O": valor  = 5; break;				
				case "P": valor  = 6; break;
				case "Q": valor  = 6; break;
				case "R": valor  = 6; break;
				case "S": valor  = 7; break;
				case "T": valor  = 7; break;
				case "U": valor  = 7; break;
				case "V": valor  = 8; break;
				case "W": valor  = 8; break;
				case "X": valor  = 8; break;
				case "Y": valor  = 9; break;
				case "Z": valor  = 9; break;
				default : valor  = 0; break;
			}
			switch (i)	{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6: peso = 8-i; break;
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14: peso = 16-i; break;
			}
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[3] = (Integer.toString(digito)).trim();

		// Repeats the date step with digitos[3] in place of digitos[1].
		soma = 0;
		tamanho = 7;
		for (i=0; i<tamanho; i++)	{
			switch (i)	{
				case 0: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i+4, i+5); break;
				case 1: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i+4, i+5); break;
				case 2: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 3: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 4: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;				
				case 5: caractere = Enviar.InfoUpload.DataFinal_Referencia.substring(i-2, i-1); break;
				case 6: caractere = digitos[3]; break;
			}
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				default : valor = 0; break;
			}
			peso = 8-i;
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[4] = (Integer.toString(digito)).trim();
		
		// Only the first eight characters are read. With a seven-character protocol that is the
		// whole protocol plus digitos[4], and the joined string must have at least eight
		// characters.
		variavel = Enviar.InfoUpload.NumeroProtocoloCompleto + digitos[4];
		soma = 0;
		tamanho = 8;
		for (i=0; i<tamanho; i++)	{
			caractere = variavel.substring(i, i+1);
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				default : valor  = 0; break;
			}
			// Weights run 9 down to 2, one higher than the first protocol step, because one more
			// character is weighed.
			peso = 9-i;
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[5] = (Integer.toString(digito)).trim();

		soma = 0;
		// Now the input is check digits 0 to 5 themselves, weighted 7 down to 2.
		tamanho = 6;
		for (i=0; i<tamanho; i++)	{
			caractere = digitos[i];
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				default : valor = 0; break;
			}
			peso = 7-i;
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[6] = (Integer.toString(digito)).trim();
		
		soma = 0;
		// Covers digits 0 to 6, including the one just computed, weighted 8 down to 2.
		tamanho = 7;
		for (i=0; i<tamanho; i++)	{
			caractere = digitos[i];
			switch (caractere)	{
				case "0": valor  = 0; break;
				case "1": valor  = 1; break;
				case "2": valor  = 2; break;
				case "3": valor  = 3; break;
				case "4": valor  = 4; break;
				case "5": valor  = 5; break;
				case "6": valor  = 6; break;
				case "7": valor  = 7; break;
				case "8": valor  = 8; break;
				case "9": valor  = 9; break;
				default : valor = 0; break;
			}
			peso = 8-i;
			soma = soma +(peso * valor);
		}
		resto = soma % 11;
		digito = 11-resto;
		if (digito==10 || digito==11)	{ digito = 0; }
		digitos[7] = (Integer.toString(digito)).trim();		
		
		// Cleared first so the loop builds the key from scratch rather than appending to an
		// earlier value.
		Enviar.InfoUpload.ChaveTransmissaoSintegra = "";
		// Joins digitos[0] through digitos[TAM_CHAVE - 1] in order; with TAM_CHAVE at 8 this gives
		// an eight-character key.
		for (i=0; i<Definicoes.TAM_CHAVE; i++) { Enviar.InfoUpload.ChaveTransmissaoSintegra = Enviar.InfoUpload.ChaveTransmissaoSintegra + digitos[i]; }
	}
}
