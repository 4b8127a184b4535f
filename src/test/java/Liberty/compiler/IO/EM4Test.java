/*
 * Emits modules through EM4 into a StringWriter and checks fragments of the m4 text it writes. The
 * fragments cover a procedure label, an operation with its address, the prologue's saves and frame
 * adjustment, a data item with its initialiser, the quoting of strings, and the closing marker. It
 * also checks that emit reports false when its output file cannot be opened.
 */
package Liberty.compiler.IO;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Liberty.compiler.IRText;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EM4Test {

    @Test
    void emitWritesTheExampleModuleWithItsPrologueDataAndEscapedString() throws IOException {
        StringWriter out = new StringWriter();
        // emit returns true once the whole module has been written.
        assertTrue(new EM4(out).emit(IRText.example()));
        String m4 = out.toString();
        assertTrue(m4.contains("__EM4_label_func(main, 2, 0x4000028, 0,  ATTRIB() )m4_dnl\n"));
        // An operation is written with its destination, its sources with immediates in hex, and an
        // ADDR field.
        assertTrue(m4.contains("__EM4_oper(add, DEST(REG(r_5)), SRC(REG(r_5),INT_IMM(0x4)), ADDR(15,"));
        // RA, IP and LV go in the three words below the caller's SP, saved at OP - 4.
        assertTrue(m4.contains("__EM4_oper(st_i, SRC(REG(r_OP), INT_IMM(0xfffffffffffffffc), REG(r_SP))"));
        assertTrue(m4.contains("st_i, SRC(REG(r_SP), INT_IMM(0xfffffffffffffff8), REG(r_RA))"));
        assertTrue(m4.contains("st_i, SRC(REG(r_SP), INT_IMM(0xfffffffffffffff4), REG(r_IP))"));
        assertTrue(m4.contains("st_i, SRC(REG(r_SP), INT_IMM(0xfffffffffffffff0), REG(r_LV))"));
        // The frame of 20 bytes of locals, 8 of outgoing parameters and i.3 saved is 64 bytes.
        assertTrue(m4.contains("add_u, DEST(REG(r_SP)), SRC(REG(r_SP), INT_IMM(0xffffffffffffffb0))"));
        // A data item is written as a __EM4_data line, followed by one __EM4_data_init line for
        // each initialiser.
        assertTrue(m4.contains("__EM4_data(16,4,``table'',0, 0x4000000)m4_dnl\n"
                + "__EM4_data_init(INT, 4, __EM4_LAB(``table''),0x1)m4_dnl\n"));
        assertTrue(m4.contains("__EM4_LAB(``greeting''),``\"it\\047s \\140\\140quoted\\047\\047 $'`1 LVA'`L\"'')"));
        // The output must end with the last operation marker and the end-of-file line, so nothing
        // may be written after them.
        assertTrue(m4.endsWith("__EM4_last_oper(34)\nm4_dnl ------- END OF FILE ----\n"));
    }

    @Test
    void emitSplitsAnRvalInAString() {
        StringWriter out = new StringWriter();
        // The module holds only a data section with one string initialiser, which contains the
        // word RVAL.
        assertTrue(new EM4(out).emit(IRText.read(
            "ds:data: <> { di:s: 10 @ 8 <> [ 0 = \"abcd RVAL\":arr[10](int8) ] ; }\n")));
        // The RVAL inside the string comes out as RVA'`L, broken by an m4 quote pair. The whole
        // output is the failure message.
        assertTrue(out.toString().contains("``\"abcd RVA'`L\"''"), out.toString());
    }

    @Test
    void emitReturnsFalseWhenItsFileCannotBeOpened(@TempDir Path dir) throws IOException {
        // dir holds no entry named missing, so the output cannot be opened. emit returns false
        // instead of throwing.
        assertFalse(new EM4(dir.resolve("missing").toString(), EM4.EM4FILE).emit(IRText.example()));
    }
}
