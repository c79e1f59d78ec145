<?xml version="1.0" encoding="UTF-8"?>
<?name Utlånade enheter?>
<?description Enheterna för resultatrapportering per plan?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="heading">
			<xsl:with-param name="text" select="Edition/@name"/>
		</xsl:call-template>
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Device"/>
			<xsl:with-param name="sort" select="'order'"/>
			<xsl:with-param name="cols" select="'arena number id'"/>
			<xsl:with-param name="widths" select="'4 3 1'"/>
			<xsl:with-param name="heads">Plan|Telefonnummer|Enhet</xsl:with-param>
		</xsl:call-template>
		<fo:block space-before="1cm">Kvitterad av: ______________________________</fo:block>
	</xsl:template>
</xsl:stylesheet>
