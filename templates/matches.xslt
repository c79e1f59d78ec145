<?xml version="1.0" encoding="UTF-8"?>
<?name Matches?>
<?description Match list?>
<!--
	Plain report for PdfService: one page (or Excel sheet) per printed object, listing each value
	of its print data (elements and attributes) by name.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:output method="xml" encoding="UTF-8" indent="yes"/>

	<xsl:template match="/Report">
		<fo:root>
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-height="29.7cm" page-width="21cm" margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<xsl:for-each select="*">
				<fo:page-sequence master-reference="page">
					<fo:flow flow-name="xsl-region-body" font-family="Helvetica" font-size="9pt">
						<fo:block font-size="14pt" font-weight="bold" space-after="0.4cm">Matches</fo:block>
						<fo:table table-layout="fixed" width="100%">
							<fo:table-column column-width="40%"/>
							<fo:table-column column-width="60%"/>
							<fo:table-body>
								<xsl:apply-templates select="." mode="rows"/>
							</fo:table-body>
						</fo:table>
					</fo:flow>
				</fo:page-sequence>
			</xsl:for-each>
		</fo:root>
	</xsl:template>

	<xsl:template match="*" mode="rows">
		<fo:table-row>
			<fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="name()"/></fo:block></fo:table-cell>
			<fo:table-cell><fo:block><xsl:value-of select="normalize-space(text())"/></fo:block></fo:table-cell>
		</fo:table-row>
		<xsl:for-each select="@*">
			<fo:table-row>
				<fo:table-cell><fo:block><xsl:value-of select="name()"/></fo:block></fo:table-cell>
				<fo:table-cell><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
			</fo:table-row>
		</xsl:for-each>
		<xsl:apply-templates select="*" mode="rows"/>
	</xsl:template>
</xsl:stylesheet>
