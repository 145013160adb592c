package br.com.brivaro.utils;

/**
 * Mensagem de progresso e contadores compartilhados pelas tarefas de sincronizacao.
 */
public class Flash {
	/**
	 * Static, so the values are shared by all tasks and last only while the process lives.
	 */
	public static String texto;
	public static int numSucesso;
	public static int numFalha;
}
