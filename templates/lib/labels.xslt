<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of clubForm_labels.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="labels">
			<xsl:with-param name="rows" select="$clubs"/>
		</xsl:call-template>
	</xsl:template>

	<!-- Labels two by two; each row element is written by its template in mode "label" -->
	<xsl:template name="labels">
		<xsl:param name="rows"/>
		<xsl:if test="$rows">
			<fo:table table-layout="fixed" width="100%">
				<fo:table-column column-width="proportional-column-width(1)"/>
				<fo:table-column column-width="proportional-column-width(1)"/>
				<fo:table-body>
					<xsl:for-each select="$rows[position() mod 2 = 1]">
						<xsl:variable name="index" select="position() * 2"/>
						<fo:table-row height="3.5cm">
							<fo:table-cell padding="0.3cm"><xsl:apply-templates select="." mode="label"/></fo:table-cell>
							<fo:table-cell padding="0.3cm">
								<xsl:apply-templates select="$rows[$index]" mode="label"/>
								<fo:block/>
							</fo:table-cell>
						</fo:table-row>
					</xsl:for-each>
				</fo:table-body>
			</fo:table>
		</xsl:if>
	</xsl:template>

	<xsl:template match="Club" mode="label">
		<fo:block font-weight="bold"><xsl:value-of select="@name"/></fo:block>
		<fo:block><xsl:value-of select="Admin/@name"/></fo:block>
		<fo:block><xsl:value-of select="Address/@street"/></fo:block>
		<fo:block><xsl:value-of select="concat(Address/@postal, ' ', Address/@city)"/></fo:block>
		<fo:block><xsl:value-of select="Address/Nation/@name"/></fo:block>
	</xsl:template>
</xsl:stylesheet>
