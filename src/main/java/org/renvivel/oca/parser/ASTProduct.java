package org.renvivel.oca.parser;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ASTProduct extends SimpleNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(ASTProduct.class);
    
	String name;

    public ASTProduct(int id) {
	super(id);
   }

    public ASTProduct(OcaParser p, int id) {
	super(p, id);
    }

    public Object jjtAccept(OcaParserVisitor visitor, Object data)
	throws OcaVisitorException {
	return visitor.visit(this, data);
    }

    /**
     * Starts a fresh symbol table for each product, so definitions from an earlier product do not
     * carry over.
     */
    public void interpret(OCAState st) throws InterpretationException {
        LOGGER.trace("interpret() called.");
        st.symtab = new Hashtable<String, Object>();
        int k =  jjtGetNumChildren();
        for (int i = 0; i < k; i++) {
            jjtGetChild(i).interpret(st);
        }

        // Starts from a copy of the input file's keywords, so the product's own definitions
        // override them without changing inputFileSymtab.
        Hashtable<String, Object> virtualProduct = new Hashtable<String, Object>(st.inputFileSymtab);
        // All the symbols in st.symtab are now in virtualProduct 
        // and override duplicates in st.inputFileSymtab
        virtualProduct.putAll(st.symtab);

        // Marks the entry as a virtual product.
        virtualProduct.put("VIRTUAL", Boolean.TRUE);
        String dpid = (String)st.getFromInputFileSymtab("DP.ID");

        String proCatg = (String)st.getFromSymtab("PRO.CATG");
        // Fills PRO.CATG and PRO.EXT in st.symtab with default values when the product defines
        // none; the default PRO.CATG also goes into the virtual product.
        if (proCatg == null) {
            proCatg = "UNDEFINED";
            st.symtab.put("PRO.CATG", proCatg);
            virtualProduct.put("PRO.CATG", proCatg);
        }
        String proExt = (String)st.getFromSymtab("PRO.EXT");
        if (proExt == null) {
            proExt = "0000.fits";
            st.symtab.put("PRO.EXT", proExt);
        }
        // For example, DP.ID "X" with the default extension gives "r.X_0000.fits". It is stored as
        // both PIPEFILE and FILENAME.
        String pipefile = "r."+dpid+"_"+proExt;
        virtualProduct.put("PIPEFILE", pipefile);
        virtualProduct.put("FILENAME", pipefile);
        st.virtualProducts.add(virtualProduct);
    }

}
