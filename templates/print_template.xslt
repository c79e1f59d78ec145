<?xml version="1.0" encoding="UTF-8"?>
<!--
	Second pass of every print: ReportPDFPrinter and ReportPrinterPrinter (print_template.xslt) and
	ReportPreviewPrinter (preview_template.xslt) run the output of the report's own template through
	this stylesheet before FOP reads it. The report templates already write finished XSL-FO, so
	this pass copies it unchanged.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>

	<xsl:template match="@* | node()">
		<xsl:copy>
			<xsl:apply-templates select="@* | node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
