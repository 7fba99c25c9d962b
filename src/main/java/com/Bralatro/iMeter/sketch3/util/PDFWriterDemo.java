/*
 * Writes a PDF with iText to the file path url as soon as either constructor runs, so constructing
 * the object is the export. The sketch constructor writes the sketch bitmap under an orange-backed
 * title, then on a new page the title and a four-column table with one row per SketchDataInfo. The
 * table constructor writes one page with the pdf_logo drawable near the top, the title, a table
 * with one column per title entry filled row by row from the content list, and the drawable again
 * near the bottom. Fonts are created before either generate method runs, and DocumentException or
 * IOException is only printed.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.Bralatro.iMeter.sketch3.R;
import com.Bralatro.iMeter.sketch3.bean.SketchDataInfo;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class PDFWriterDemo {

	/**
	 * Used only to load the pdf_logo drawable and the column-header strings.
	 */
	private Context context;
	/**
	 * 测量数据
	 */
	private ArrayList<SketchDataInfo> metas;
	/**
	 * 绘制的草图
	 */
	private Bitmap bmp;
	/**
	 * Output file path, opened with a FileOutputStream, so an existing file at that path is
	 * replaced.
	 */
	private String url;
	private String titleName;
	private Font textFont;
	private Font textFont2;
	private Font textFont3;
	/**
	 * Set only by the table constructor and read by getTable2. The sketch constructor leaves both
	 * lists null.
	 */
	private ArrayList<String> excelTitleList;
	private ArrayList<String> excelContentList;
	
	/**
	 * 草图 pdf 导出
	 * 
	 * @param context
	 * @param url
	 * @param sd
	 * @param bmp
	 * @param sketchName
	 */
	public PDFWriterDemo(Context context, String url,
			ArrayList<SketchDataInfo> sd, Bitmap bmp, String sketchName) {
		this.context = context;
		this.metas = sd;
		this.bmp = bmp;
		this.url = url;
		this.titleName = sketchName;
		BaseFont baseFont;
		try {
			// The STSongStd-Light font with the UniGB-UCS2-H encoding lets iText render Chinese
			// text without embedding the font. It must exist before any Paragraph is built.
			baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H",
					BaseFont.NOT_EMBEDDED);
			textFont = new Font(baseFont, 30);
			textFont2 = new Font(Font.FontFamily.COURIER, 30);
			textFont3 = new Font(baseFont, 10);

			// Runs last in the try because generatePDF reads textFont and textFont3. A failure is
			// only printed, so the caller receives no error.
			generatePDF();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	

	/**
	 * 表格 pdf导出
	 * 
	 * @param context
	 * @param url
	 * @param title
	 * @param excelTitleList
	 * @param excelContentList
	 */
	public PDFWriterDemo(Context context, String url, String title,
			ArrayList<String> excelTitleList,
			ArrayList<String> excelContentList) {
		this.context = context;
		this.url = url;
		this.titleName = title;
		this.excelTitleList = excelTitleList;
		this.excelContentList = excelContentList;
		BaseFont baseFont;
		try {
			baseFont = BaseFont.createFont("STSongStd-Light", "UniGB-UCS2-H",
					BaseFont.NOT_EMBEDDED);
			textFont = new Font(baseFont, 30);
			textFont3 = new Font(baseFont, 10);
			// generatePDF2 needs only textFont and textFont3, so textFont2 is not created here.
			generatePDF2();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same two pages as generatePDF, but with a plain title paragraph and with the
	 * pdf_logo images placed at the top and bottom of each page.
	 */
	private String generatePDFBak() throws DocumentException,
			MalformedURLException, IOException {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(url));
		document.open();
		Image image_logo = getHeader(document);
		Image image_footer = getFooter(document);
		document.add(image_logo);
		document.add(new Paragraph(titleName, textFont));
		Image im = getContent(document);
		im.setAlignment(Image.ALIGN_CENTER);
		document.add(im);
		document.add(image_footer);

		document.newPage();
		document.add(image_logo);
		document.add(new Paragraph(titleName, textFont));
		document.add(getTable(document));
		document.add(image_footer);
		document.close();
		return "";
	}

	private String generatePDF() throws DocumentException,
			MalformedURLException, IOException {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(url));
		document.open();
		// Matches the 30-point title font so the rise below is a third of it: 30 / 3 in integer
		// arithmetic gives 10 points.
		int normalFontSize = 30;
		Chunk chunk = new Chunk(titleName, textFont);
		// The four extra widths enlarge the orange box beyond the text: 2 left, 0.5 bottom, 2
		// right and 1.5 top.
		chunk.setBackground(BaseColor.ORANGE, 2, 0.5f, 2, 1.5f);
		chunk.setTextRise(normalFontSize / 3);
		document.add(chunk);
		Image im = getContent(document);
		im.setAlignment(Image.ALIGN_CENTER);
		document.add(im);

		document.newPage();

		document.add(new Paragraph(titleName, textFont));
		document.add(getTable(document));

		document.close();
		return "";
	}

	/**
	 * Turns the bitmap into PNG bytes for iText; the quality argument has no effect on lossless
	 * PNG. The image keeps its aspect ratio and is scaled to fit the page less 150 horizontally
	 * and 250 vertically. On iText's default A4 page of 595 by 842 points, that box is 445 by 592.
	 */
	private Image getContent(Document document) throws BadElementException,
			MalformedURLException, IOException {
		// 生成一个输出流对象
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// 将原始图片data转换道输出流中，BitmapCompressFormat.PNG：png是无损耗的压缩方式
		bmp.compress(Bitmap.CompressFormat.PNG, 90, stream);
		// 创建iamgtText对象

		Image img1 = Image.getInstance(stream.toByteArray());
		img1.setAlignment(Image.ALIGN_CENTER);

		img1.scaleToFit(document.getPageSize().getWidth() - 150, document
				.getPageSize().getHeight() - 250);
		return img1;
	}

	/**
	 * Decodes the logo resource again on every call and shows it at 10 percent. It is pinned at
	 * coordinates measured from the bottom-left corner, x = page width - 210 and y = 40, which on
	 * A4 is (385, 40).
	 */
	private Image getFooter(Document document) throws BadElementException,
			MalformedURLException, IOException {

		ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
		Bitmap bmp0 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pdf_logo);
		bmp0.compress(Bitmap.CompressFormat.PNG, 100, stream1);
		Image img0 = Image.getInstance(stream1.toByteArray());
		img0.setAlignment(Image.ALIGN_RIGHT | Image.TEXTWRAP);
		img0.scalePercent(10);
		img0.setAbsolutePosition(document.getPageSize().getWidth() - 210, 40);
		return img0;
	}

	/**
	 * Same logo and scale as getFooter, but pinned 70 points below the top edge: y = 842 - 70 =
	 * 772 on A4.
	 */
	private Image getHeader(Document document) throws BadElementException,
			MalformedURLException, IOException {

		ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
		Bitmap bmp0 = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.pdf_logo);
		bmp0.compress(Bitmap.CompressFormat.PNG, 100, stream1);
		Image img0 = Image.getInstance(stream1.toByteArray());
		img0.setAlignment(Image.ALIGN_RIGHT | Image.TEXTWRAP);
		img0.scalePercent(10);
		img0.setAbsolutePosition(document.getPageSize().getWidth() - 210,
				document.getPageSize().getHeight() - 70);
		return img0;
	}

	/**
	 * 表格数据拼装
	 * @param document
	 * @return
	 * @throws DocumentException
	 */
	private PdfPTable getTable(Document document) throws DocumentException {

		// 创建一个具有4列的表格
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(90);
		table.setSpacingBefore(20f);
		/** 设置表格每列所占空间比例. */
		float[] columnWidths = { 0.15f, 0.15f, 0.35f, 0.35f };
		// Relative widths split the 90 percent table width so the first two columns get 15 percent
		// each and the last two get 35 percent each.
		table.setWidths(columnWidths);
		// The header row has no borders. Each data row below draws only a 1-point top border,
		// which gives a rule between rows.
		PdfPCell cell = new PdfPCell(new Paragraph(
				context.getString(R.string.length), textFont3));
		cell.setBorderWidth(0);
		table.addCell(cell);

		PdfPCell cell2 = new PdfPCell(new Paragraph(
				context.getString(R.string.gradient), textFont3));
		cell2.setBorderWidth(0);
		table.addCell(cell2);

		PdfPCell cell3 = new PdfPCell(new Paragraph(
				context.getString(R.string.name), textFont3));
		cell3.setBorderWidth(0);
		table.addCell(cell3);
		
		PdfPCell cell4 = new PdfPCell(new Paragraph(
				context.getString(R.string.description), textFont3));
		cell4.setBorderWidth(0);
		table.addCell(cell4);

		// Each SketchDataInfo adds one row of four cells in the header's order: measure data,
		// gradient, item name, description.
		for (int i = 0, size = metas.size(); i < size; i++) {
			SketchDataInfo sd = metas.get(i);
			String lineText = sd.getMeasureData();
			String lineTextGradient = sd.getGradient();
			String lineTextResult = sd.getItemName();
			String lineTextDes = sd.getDescription();

			PdfPCell cell5 = new PdfPCell(new Paragraph(lineText, textFont3));
			cell5.setBorderWidth(0);
			cell5.setBorderWidthTop(1);
			table.addCell(cell5);

			PdfPCell cell6 = new PdfPCell(new Paragraph(lineTextGradient,
					textFont3));
			cell6.setBorderWidth(0);
			cell6.setBorderWidthTop(1);
			table.addCell(cell6);

			PdfPCell cell7 = new PdfPCell(new Paragraph(lineTextResult,
					textFont3));
			cell7.setBorderWidth(0);
			cell7.setBorderWidthTop(1);
			table.addCell(cell7);
			
			PdfPCell cell8 = new PdfPCell(new Paragraph(lineTextDes,
					textFont3));
			cell8.setBorderWidth(0);
			cell8.setBorderWidthTop(1);
			table.addCell(cell8);

		}
		return table;
	}

	/** =====================================================================导出EXCEL===== */

	private String generatePDF2() throws DocumentException,
			MalformedURLException, IOException {
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(url));
		document.open();
		// Unlike generatePDF, this single page carries the logo images at the top and bottom.
		Image image_logo = getHeader(document);
		Image image_footer = getFooter(document);
		document.add(image_logo);
		document.add(new Paragraph(titleName, textFont));
		document.add(getTable2(document));
		document.add(image_footer);
		document.close();
		return "";
	}

	/**
	 * 表格数据拼装
	 * @param document
	 * @return
	 * @throws DocumentException
	 */
	private PdfPTable getTable2(Document document) throws DocumentException {

		// 创建一个每个标题一列的表格
		int n = excelTitleList.size();
		// One column per title, so the title list decides both the column count and how the
		// content list is split into rows.
		PdfPTable table = new PdfPTable(n);
		// Equal columns, one per title.
		table.setWidthPercentage(98);
		table.setSpacingBefore(20f);

		// Adds one header cell per title entry, holding that title.
		for (int i = 0; i < excelTitleList.size(); i++) {
			String lineText = excelTitleList.get(i);
			PdfPCell cell5 = new PdfPCell(new Paragraph(lineText, textFont3));
			cell5.setBorderWidth(0);
			cell5.setBorderWidthTop(1);
			table.addCell(cell5);
		}

		// Content is read row by row, one cell per column. Trailing entries that do not fill a
		// whole row are dropped.
		int m = excelContentList.size() / n;
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < n; j++) {
				// Row-major index: with n = 3 columns, row i = 1 and column j = 2 read entry 2 + 1
				// * 3 = 5.
				String lineText = excelContentList.get(j + i * n);
				PdfPCell cell5 = new PdfPCell(new Paragraph(lineText, textFont3));
				cell5.setBorderWidth(0);
				cell5.setBorderWidthTop(1);
				table.addCell(cell5);
			}
		}
		return table;
	}

}
