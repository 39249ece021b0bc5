package Serialio.modem;

import java.util.ListResourceBundle;

public class LangModem_es_ES extends ListResourceBundle {

	public Object[][] getContents() {
	    return contents;	    
	}
		
	/**
	 * Uses the same keys as the base bundle, in the same order. Modem joins some texts into one
	 * message, such as waiting, a time in ms and forReplyOf, so these texts must read correctly as
	 * parts of a sentence.
	 */
	static final Object[][] contents = {		
		
		{"initialize",    "Inicialice m\u00F3dem" },
		{"configure",     "Ajuste configuraci\u00F3n del m\u00F3dem" }, 
		{"taskExit",      "ModemTask salida" },		
	    {"initDone",      "Inicialice completo" },
		{"connectedTo",   "El m\u00F3dem conect\u00F3 a"},	    
		{"notResponding", "no respondiendo"},		
		{"noAckConfig",   "M\u00F3dem que no responde para configurar orden"},
	    {"sndAttnCmd",    "Env\u00EDe orden de Atenci\u00F3n"},
		{"dialNumber",    "Marque el n\u00FAmero"},
		{"dialBlindDone", "Persiana del dial completo"},
	    {"tmoResponse",   "Interrupci\u00F3n que espera por la contestaci\u00F3n del m\u00F3dem"},
	    {"tmoConnect",    "Interrupci\u00F3n que espera por CONNECT"},
		{"noDialTone",    "Ning\u00FAn tono del dial, verifique m\u00F3dem y conexi\u00F3n del tel\u00E9fono"},
	    {"numberBusy",    "El n\u00FAmero est\u00E1 ocupado"},		
		{"noCarrier",     "Ning\u00FAn signo del portador descubri\u00F3, verifique n\u00FAmero de tel\u00E9fono"},
		{"connected",     "Conectado"},	
		{"connectDone",   "Conecte completo"},		
	    {"disconnected",  "El m\u00F3dem desconect\u00F3"},		
		{"notConnected",  "El m\u00F3dem no Conect\u00F3"},
		{"configBad",     "El objeto del m\u00F3dem configur\u00F3 no propiamente"},
		{"notInit",       "El m\u00F3dem no inicializ\u00F3"},
	    {"responseAfter", "Contestaci\u00F3n del m\u00F3dem despu\u00E9s de"},	
		{"sendingCmd",    "Orden enviando al m\u00F3dem"},
	    {"waiting",       "Esperando"},
		{"forReplyOf",    "por la contestaci\u00F3n del m\u00F3dem de"},
		{"setWordModeFailed","El modo fijo de la respuesta=palabra fall\u00F3"}, 
		{"gotRing",        "El anillo obtenido"}
		
	};

}
