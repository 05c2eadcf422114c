/*
 * Processes every rim_input_table row that carries one batch number, page by page, on a worker
 * thread. run first installs the captured request context. doTask then calls handleInputTable
 * repeatedly; each call reads one page of ids ordered by id, closes the data set, and hands the
 * ids to DeductionUtils.handleInputTable. Paging stops at the first page that comes back shorter
 * than the page size.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.DeductionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

public class DealInputTableTask implements Runnable {

    private RequestContext rc;
    private String batchNo;

    public DealInputTableTask(RequestContext rc, String batchNo) {
        this.rc = rc;
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(rc);
        doTask();
    }

    private void doTask() {
        int pageNo = 1;
        // The page size comes from the input_table_handle_size setting, with 1000 passed alongside
        // it. With 1000 and 2500 rows, the pages hold 1000, 1000 and 500, so the loop ends after
        // page 3. With exactly 2000 rows, a third, empty page ends it.
        int pageSize = InvoiceDownloadConstant.getPageSizeFromConfig(1000, "input_table_handle_size");
        while(true){
            int result = handleInputTable(pageNo, pageSize);
            if(result < pageSize){
                break;
            }
            pageNo++;
        }

    }

    private int handleInputTable(int pageNo, int pageSize) {
        QFilter filter = new QFilter("batch_no", "=", batchNo);
        ORM orm = ORM.create();
        DataSet ds = null;
        List<Long> ids = Lists.newArrayList();
        try{
            // Zero-based row offset: page 3 of size 1000 starts at row 2000.
            int from = (pageNo - 1)*pageSize;
            ds = orm.queryDataSet("kd.imc.rim.common.invoice.deduction.DealInputTableTask", "rim_input_table", "id", filter.toArray(), "id", from, pageSize);
            while (ds.hasNext()){
                Row row = ds.next();
                ids.add(row.getLong("id"));
            }
        }finally {
            if(ds != null){
                ds.close();
            }
        }
        // An empty page only ends the loop and never calls DeductionUtils.
        if(CollectionUtils.isNotEmpty(ids)){
            DeductionUtils.handleInputTable(ids.toArray());
        }
        return ids.size();
    }

}
