<?xml version="1.0" encoding="UTF-8"?>
<?name Karta?>
<?description Kartan med de numrerade platserna?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="Map">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:if test="@image != ''">
				<fo:block space-after="0.3cm">
					<fo:external-graphic src="url('{@image}')" content-width="scale-to-fit" width="100%"/>
				</fo:block>
			</xsl:if>
			<xsl:call-template name="table">
				<xsl:with-param name="rows" select="Location"/>
				<xsl:with-param name="cols" select="'label name'"/>
				<xsl:with-param name="widths" select="'1 8'"/>
				<xsl:with-param name="heads">Nr|Plats</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
