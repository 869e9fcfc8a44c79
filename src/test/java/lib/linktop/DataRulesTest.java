/*
 * Checks byte-level rules without any server call: how DataPackParseUtils packs a reading's header
 * ahead of its JSON body, how MultiFileUtil reads file lengths from a multi-file reply and stops
 * at a truncated file, and how LoadBeanParseFunc1 passes a failed status through.
 */
package lib.linktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lib.linktop.common.DataPackParseUtils;
import lib.linktop.common.LoadBeanParseFunc1;
import lib.linktop.common.MultiFileUtil;
import lib.linktop.common.ResultPair;
import lib.linktop.obj.DataFile;
import lib.linktop.obj.LoadBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    @Test
    public void packDataWritesTheHeaderThenTheBody() {
        Beans.SpO2 bean = new Beans.SpO2();
        bean.setTs(5);
        bean.setValue(97);
        bean.setHr(60);
        byte[] body = "{\"ts\":5,\"ox\":97,\"hr\":60}".getBytes(StandardCharsets.UTF_8);
        byte[] spo2 = "SpO\u2082".getBytes(StandardCharsets.UTF_8);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(new byte[]{2, 'b', 'o', 0, 0, 0, (byte) body.length, 2});
        expected.writeBytes(new byte[]{2, 5, 'H', 'R', '6', '0', 'b', 'p', 'm'});
        expected.writeBytes(new byte[]{(byte) spo2.length, 3});
        expected.writeBytes(spo2);
        expected.writeBytes(new byte[]{'9', '7', '%'});
        expected.writeBytes(body);
        assertArrayEquals(expected.toByteArray(), DataPackParseUtils.packData(DataFile.DATA_SPO2, bean));
    }

    @Test
    public void multiFileUtilRejectsShortHeadersAndStopsAtATruncatedFile() throws Exception {
        // Each of these headers ends before all the lengths it announces, so getFilesLength gives
        // null rather than throwing.
        assertNull(MultiFileUtil.build(new byte[]{0, 0}).getFilesLength());
        assertNull(MultiFileUtil.build(new byte[]{0, 0, 0}).getFilesLength());
        assertNull(MultiFileUtil.build(new byte[]{0, 0, 2, 0, 0, 4}).getFilesLength());

        // two files of 4 and 9 bytes, the second cut short
        byte[] data = {0, 0, 2, 0, 0, 4, 0, 0, 9, 1, 'a', '{', '}', 1, 'b', '{'};
        MultiFileUtil util = MultiFileUtil.build(data);
        assertArrayEquals(new int[]{4, 9}, util.getFilesLength());
        // Only the first, complete 4-byte file is parsed, returned as "{}" without its first two
        // bytes; the cut-short second file is dropped.
        assertEquals(List.of("{}"), util.parse());
    }

    @Test
    public void parseFuncPassesAFailedStatusOnWithNoList() {
        // With a non-200 status the function hands the status on unchanged with a null list and
        // does not parse the JSON it was given.
        ResultPair<List<LoadBean>> out = new LoadBeanParseFunc1(DataFile.DATA_BP, new Beans.Bp())
                .call(ResultPair.create(401, List.of("{\"ts\":1}")));
        assertEquals(401, (int) out.first);
        assertNull(out.second);
    }
}
